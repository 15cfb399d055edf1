/*
 * Handles a dialog button by picking an action from the kind fixed at construction and casting
 * target to the type that action needs, so a kind paired with the wrong target fails with
 * ClassCastException. Kinds 0 to 5 dismiss a color editor, advance a tour, open a follow-up setup
 * dialog or start the setup flow from the welcome dialog, and any other kind confirms a JavaScript
 * result.
 */
package app.ui2;

import android.content.DialogInterface;
import android.webkit.JsResult;

import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.DialogScreen;
import com.dorderio.app.fragments.ColorEditor;
import com.dorderio.app.fragments.tour.AccountSetupBase;
import com.dorderio.app.fragments.tour.SetupBusiness;
import com.dorderio.app.fragments.tour.SetupLead;
import com.dorderio.app.fragments.tour.SetupProjects;
import com.dorderio.core.fragment.TourFragment;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.fragment.DialogScreenFragment;
import com.stripe.android.view.PaymentAuthWebChromeClient;

import kotlin.Pair;

import app.callbacks2.AppConfig;
import app.display.PreferencesKt;
import app.onboarding.SetupWelcomeDialog;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: {
                DialogScreenFragment editor = (ColorEditor) target;
                editor.dismiss();
                return;
            }
            case 1: {
                TourFragment tour = (TourFragment) target;
                TourFragment.goNext(tour, 0, true, 1);
                return;
            }
            // Kinds 2 and 4 both lead to SETUP_USER_TYPE while kind 3 leads to SETUP_FORMATS, each
            // shown with the same false flag.
            case 2: {
                SetupBusiness setup = (SetupBusiness) target;
                setup.showDialog(DialogScreen.SETUP_USER_TYPE, false);
                return;
            }
            case 3: {
                SetupLead setup = (SetupLead) target;
                setup.showDialog(DialogScreen.SETUP_FORMATS, false);
                return;
            }
            case 4: {
                SetupProjects setup = (SetupProjects) target;
                setup.showDialog(DialogScreen.SETUP_USER_TYPE, false);
                return;
            }
            case 5: {
                SetupWelcomeDialog welcome = (SetupWelcomeDialog) target;
                // a pending language change restarts the activity first; without an activity nothing happens
                if (PreferencesKt.getString(UsageKt.getPrefs(), "prefsKeyPendingLanguageCode").length() > 0) {
                    FragmentActivity activity = welcome.getActivity();
                    if (activity == null) {
                        return;
                    }
                    UtilsKt.restartActivity(activity, new Pair[0]);
                }
                // The welcome dialog still shows its next screen after a restart is requested;
                // with a custom setup flow that is the first configured setup screen, and
                // CollectionsKt.first throws NoSuchElementException if that list is empty.
                welcome.showDialog(
                        UsageKt.getHasCustomSetupFlow() ? kotlin.collections.CollectionsKt.first(AppConfig.INSTANCE.getSetupScreens())
                                : DialogScreen.SETUP_USER_TYPE,
                        false);
                return;
            }
            default:
                ((JsResult) target).confirm();
                return;
        }
    }
}
