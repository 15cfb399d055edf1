/*
 * Setup dialog for the welcome screen, with its own layout and a view cache that fills on first
 * lookup. It offers two buttons whose behaviour lives in shared listener classes, and fills its
 * title, description and message with the user's first name and the app name.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.callbacks2.AppConfig;
import app.display.ResourceHelper;
import app.ui2.DialogClickListener;
import app.ui2.IndexedClickListener;
import com.dorderio.app.DialogScreen;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class SetupWelcomeDialog extends SetupDialogFragment {
    public static final int DEFAULT_INDEX;

    public final DialogScreen screen = DialogScreen.SETUP_WELCOME;
    /**
     * Maps view ids to views found under the root view; it is cleared in onDestroyView and
     * clearViews so views from a destroyed hierarchy are not returned.
     */
    public Map<Integer, View> viewCache105 = new LinkedHashMap<>();

    static {
        DEFAULT_INDEX = 0;
    }

    @Override
    public DialogScreen getScreen() {
        return this.screen;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.viewCache105.clear();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_setup_welcome;
    }

    @Override
    public void configureAlert(final AlertDialog.Builder db) {
        Intrinsics.checkNotNullParameter(db, "db");
        db.setPositiveButton(R.string.yes_lets_customize, new DialogClickListener(this, 5));
        db.setNegativeButton(R.string.no, IndexedClickListener.FRAGMENT_3);
    }

    @Override
    public void initContent(Bundle bundle) {
        // Shared view setup runs first. The three lookups below need the view to exist, because a
        // missing view makes findCachedView return null and setText then throws.
        SetupDialog.SetupDialogHelper.initViews(this);
        ((TextView) findCachedView(R.id.tvTitle)).setText(ResourceHelper.getStringWithArgs(R.string.welcome_s, UsageKt.getUserFirstName()));
        ((TextView) findCachedView(R.id.tvDescription)).setText(ResourceHelper.getStringWithArgs(R.string.we_would_like_to_customize_s_to_your_needs, AppConfig.INSTANCE.getAppName()));
        ((TextView) findCachedView(R.id.tvMessage)).setText(ResourceHelper.getStringWithArgs(R.string.do_you_have_a_minute_to_make_s_perfect_for_you_q, AppConfig.INSTANCE.getAppName()));
    }

    /**
     * Checks the cache first, then searches the root view and caches only hits. It returns null,
     * without caching, when there is no root view yet or no view with that id, so a later call
     * tries again.
     */
    public View findCachedView(int id) {
        Map<Integer, View> map = this.viewCache105;
        View view = map.get(Integer.valueOf(id));
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
                if (view != null) {
                    map.put(Integer.valueOf(id), view);
                } else {
                    view = null;
                }
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override
    public void clearViews() {
        this.viewCache105.clear();
    }
}
