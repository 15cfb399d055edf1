/*
 * Base for setup dialogs that step through the screen list AppConfig supplies. Each dialog finds
 * its own position in that list from its screen, adds a Next button and, past the first position,
 * a Back button whose listeners capture that position and list. The layout name is derived from
 * the screen. Next moves one place on, or to the theme screen after the last entry.
 */
package app.onboarding;

import android.annotation.SuppressLint;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.callbacks2.AppConfig;
import app.display.ResourceHelper;
import com.dorderio.core.util.StringBuilders;
import com.dorderio.app.DialogScreen;
import com.dorderio.app.fragments.tour.AccountSetupBase;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public abstract class SetupDialogBase extends SetupDialogFragment {
    public static final int DEFAULT_INDEX;

    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    static {
        DEFAULT_INDEX = 0;
    }

    // Bit 1 of the mask selects the current index, bit 2 the default flow.
    public static void showScreenAt$default(SetupDialogBase dialog, int index, List flow, int mask, Object unused) {
        // With mask 3 this advances from the dialog's current screen in the configured flow; the
        // last argument is ignored.
        dialog.showScreenAt((mask & 1) != 0 ? dialog.getSelectedIndex() : index, (mask & 2) != 0 ? AppConfig.INSTANCE.getFlow() : flow);
    }

    public void showScreenAt(int i, List<? extends DialogScreen> flow) {
        Intrinsics.checkNotNullParameter(flow, "flow");
        // Example with a 3-screen flow: index 0 shows flow item 1, index 2 shows the theme screen,
        // and index -1 (screen not found) shows item 0.
        AccountSetupBase.DefaultImpls.showDialog(this, i < flow.size() - 1 ? flow.get(i + 1) : DialogScreen.SETUP_APP_THEME, false);
    }

    @Override
    public int getIndicatorCount() {
        // One more than the flow size, e.g. 4 for a 3-screen flow.
        return AppConfig.INSTANCE.getFlow().size() + 1;
    }

    @Override
    @SuppressLint({"ResourceType"})
    public int getLayoutRes() {
        return ResourceHelper.getResourceId(StringBuilders.of("dialog_").append(HelpersKt.toLowerCaseName(getScreen())).toString(), "layout");
    }

    @Override
    public int getSelectedIndex() {
        // Returns -1 when this dialog's screen is not in the flow.
        return AppConfig.INSTANCE.getFlow().indexOf(getScreen());
    }

    @Override
    public void configureAlert(final AlertDialog.Builder db) {
        Intrinsics.checkNotNullParameter(db, "db");
        int selectedIndex = getSelectedIndex();
        List<DialogScreen> flow = AppConfig.INSTANCE.getFlow();
        db.setPositiveButton(R.string.next, new NextClickListener(this, selectedIndex, flow));
        // Back is only offered past the first screen, which keeps the index - 1 lookup in
        // BackClickListener in range.
        if (selectedIndex > 0) {
            db.setNegativeButton(R.string.back, new BackClickListener(this, flow, selectedIndex));
        }
    }

    @Override
    public void clearViews() {
        super.clearViews();
        this.viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViews();
    }
}
