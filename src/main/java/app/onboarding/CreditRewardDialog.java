/*
 * Dialog that thanks the user by first name and reports credits. When the arguments hold a
 * positive item count, it states how many credits were given; otherwise it shows the balance
 * stored under prefsKeyCredit in the default preferences. Building the content also calls
 * updateUserData. When the alert dialog is shown, the prefsKeyCreditReward preference is removed.
 * Views come from a cache that is cleared when the view is destroyed.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.display.PreferencesKt;
import app.display.ResourceHelper;
import com.dorderio.app.fragments.ViewClickDispatcher;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.dorderio.core.view.Button;
import com.dorderio.core.view.TextView;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CreditRewardDialog extends DialogScreenFragment {
    public static final int requestCode = 0;
    public final String screenName = "Credit Reward";
    /**
     * Maps resource ids to views already found. It is filled by findViewByIdCached and emptied on
     * view destruction.
     */
    public Map<Integer, View> viewCache99 = new LinkedHashMap();

    @Override
    public String getScreenName() {
        return this.screenName;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache99.clear();
    }

    @Override // com.dorderio.core.fragment.DialogScreenFragment
    public int getLayoutRes() {
        return R.layout.dialog_credit_reward;
    }

    @Override // com.dorderio.core.fragment.DialogScreenFragment
    public void initContent(Bundle bundle) {
        Bundle arguments = getArguments();
        // A missing bundle gives 0, and so does a bundle without item, because getInt defaults to
        // 0. For example, item 3 adds a line with the plural for 3 given credits, while item 0
        // adds a line with the balance text followed by the credit plural.
        int creditsGiven = arguments != null ? arguments.getInt("item") : 0;
        // Shows the credits just given, or the new balance when none were given
        String text = new StringBuilder()
                .append(ResourceHelper.getStringWithArgs(R.string.thanks_s, UsageKt.getUserFirstName()))
                .append(creditsGiven > 0
                        ? com.dorderio.core.util.StringBuilders.v('\n').append(ResourceHelper.getQuantityStringWithArgs(R.plurals.p_weve_given_you_d_more_credits, creditsGiven)).toString()
                        : com.dorderio.core.util.StringBuilders.v('\n').append(ResourceHelper.getString(R.string.your_new_balance_is)).append(' ')
                        .append(ResourceHelper.getQuantityStringWithArgs(R.plurals.p_credits, PreferencesKt.getInt(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyCredit"))).toString())
                .toString();
        ((TextView) findViewByIdCached(R.id.tvCredit)).setText(text);
        ((Button) findViewByIdCached(R.id.bClose)).setOnClickListener(new ViewClickDispatcher(this, 23));
        // Called every time the content is built, with whatever activity the fragment currently
        // has.
        UtilsKt.updateUserData(getActivity(), null);
    }

    @Override
    public void onShowAlertDialog(AlertDialog alertDialog) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(alertDialog, "d");
        // The reward preference is removed when the dialog is shown, not when its content is
        // built.
        PreferencesKt.removePreference(UsageKt.getPrefs(), "prefsKeyCreditReward");
    }

    /**
     * Looks in the cache first, then in the root view. A found view is cached. A missing root or
     * id gives null and is not cached.
     */
    public View findViewByIdCached(int resId) {
        View found;
        Map<Integer, View> map = this.viewCache99;
        View cached = map.get(Integer.valueOf(resId));
        if (cached != null) {
            return cached;
        }
        View view = getView();
        if (view == null || (found = view.findViewById(resId)) == null) {
            return null;
        }
        map.put(Integer.valueOf(resId), found);
        return found;
    }

    @Override
    public void clearViewCache() {
        viewCache99.clear();
    }
}
