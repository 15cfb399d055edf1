/*
 * Routes a click to one of three actions chosen by actionType, casting the stored target to the
 * type that action needs. Case 0 starts sign-in from a LandingActivity when it is allowed. Case 1
 * records cookie consent and a "Sign in with FB" event, then starts sign-in on a SignIn target.
 * Any other value dismisses an AlertDialog.
 */
package com.dorderio.app;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.callbacks2.Analytics;

import com.dorderio.app.utilities.CookiesKt;
import com.dorderio.core.util.HelpersKt;

public final class ClickActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick. The target must be of the type that branch casts to, or the
     * click throws ClassCastException.
     */
    public final int actionType;
    public final Object target;

    public ClickActionListener(Object target, int actionType) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override public final void onClick(View v) {
        switch (actionType) {
            case 0: {
                LandingActivity activity = (LandingActivity) target;

                // Sign-in starts only when isSignInAllowed returns true; otherwise the click does
                // nothing.
                if (SignIn.DefaultImpls.isSignInAllowed(activity))
                    SignIn.DefaultImpls.startSignIn$default(activity, false, null, null, new LandingActivity$onCreate$13$1(activity), 7, null);

                break;
            }
            case 1: {
                SignIn activity2 = (SignIn) target;
                // Consent and the analytics event are recorded before the canStartSignIn check, so
                // they are logged even when no sign-in starts.
                CookiesKt.setCookieConsent(activity2.getActivity(), true);
                Analytics.logSimpleEvent("Sign in with FB");

                if (activity2.canStartSignIn()) {
                    activity2.setSignInEnabled(false);
                    SignIn.DefaultImpls.startSignIn$default(activity2, false, null, null, new SignIn$onCreateView$2$1(activity2), 7, null);
                }

                break;
            }
            // Taken for every actionType other than 0 and 1.
            default: {
                AlertDialog dialog = (AlertDialog) target;
                HelpersKt.dismissSafely(dialog);
                break;
            }
        }
    }
}
