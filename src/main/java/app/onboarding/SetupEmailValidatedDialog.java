/*
 * Setup dialog that states how many premium templates were unlocked. initContent takes the first
 * key of the VALIDATE incentive and searches the available actions stored under
 * prefsKeyAvailableActions for one with that key. If none matches, a new action built from the key
 * and zeros is used, and its count drives the plural text. One boolean serves both setLoading and
 * isSetupNeeded.
 */
package app.onboarding;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.display.PreferencesKt;
import app.display.ResourceHelper;
import app.model.AvailableAction;
import app.model.AvailableActionListType;
import com.dorderio.app.DialogScreen;
import com.dorderio.app.model.Incentive;
import com.dorderio.invitations.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.collections.ArraysKt;

public final class SetupEmailValidatedDialog extends SetupDialogFragment {
    public final DialogScreen screen = DialogScreen.SETUP_EMAIL_VALIDATED;
    /**
     * Written by setLoading and read by isSetupNeeded. It starts false.
     */
    public boolean enabled;
    public Map<Integer, View> viewCache99 = new LinkedHashMap();

    @Override
    public DialogScreen getScreen() {
        return this.screen;
    }

    @Override
    public void setLoading(boolean loading) {
        this.enabled = loading;
    }

    @Override
    public boolean isSetupNeeded() {
        return this.enabled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache99.clear();
    }

    @Override
    public void clearViewCache() {
        viewCache99.clear();
    }

    @Override
    public int getLayoutRes() {
        return R.layout.dialog_setup_email_validated;
    }

    @Override
    public void initContent(Bundle bundle) {
        // Runs the shared setup dialog view initialisation before this dialog's own text is set.
        SetupDialog.SetupDialogHelper.initViews(this);
        int tvCredit = R.id.tvCredit;
        Map<Integer, View> map = viewCache99;
        // Cached lookup written inline: the cache first, then the root view. A view is stored only
        // when it is found.
        View vFindViewById = map.get(tvCredit);
        if (vFindViewById == null) {
            View root = getView();
            if (root != null) {
                vFindViewById = root.findViewById(tvCredit);
                if (vFindViewById != null) {
                    map.put(tvCredit, vFindViewById);
                }
            }
        }
        // Cast without a null check, so the layout must contain tvCredit.
        TextView textView = (com.dorderio.core.view.TextView) vFindViewById;
        Incentive incentive = Incentive.VALIDATE;
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(incentive, "incentive");
        // Only the incentive's first key is used. ArraysKt.first throws if the key array is empty.
        String strS2 = ArraysKt.first(incentive.getKeys());
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(strS2, "key");
        Object next = null;
        // The stored list is read from the default preferences and decoded with
        // AvailableActionListType.
        Iterator it = PreferencesKt.getObject(PreferencesKt.getDefaultPreferences(null, 1), "prefsKeyAvailableActions", new AvailableActionListType()).iterator();
        while (true) {
            if (it.hasNext()) {
                Object next2 = it.next();
                // The first action whose key matches is taken, and any later duplicates are
                // ignored.
                if (kotlin.jvm.internal.Intrinsics.areEqual(((AvailableAction) next2).getKey(), strS2)) {
                    next = next2;
                    break;
                }
            } else {
                break;
            }
        }
        AvailableAction availableAction = (AvailableAction) next;
        if (availableAction == null) {
            availableAction = new AvailableAction(strS2, 0, 0, 0);
        }
        // The plural is chosen from the action's count.
        textView.setText(ResourceHelper.getQuantityStringWithArgs(R.plurals.p_weve_unlocked_d_premium_templates_for_you, availableAction.getCount()));
    }
}
