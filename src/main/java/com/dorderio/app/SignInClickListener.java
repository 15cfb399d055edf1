/*
 * Handles two kinds of click chosen by actionType. Case 0 flips the checked state of a
 * CompoundButton target. Any other value records cookie consent and a "Sign in with Google" event,
 * then starts sign-in on a SignIn target.
 */
package com.dorderio.app;

import android.view.View;
import android.widget.CompoundButton;

import app.callbacks2.Analytics;

import com.dorderio.app.utilities.CookiesKt;

public final class SignInClickListener implements View.OnClickListener {
    public final int actionType;
    public final Object target;

    public SignInClickListener(Object target, int actionType) {
        this.actionType = actionType;
        this.target = target;
    }

    @Override public final void onClick(View v) {
        switch (actionType) {
            case 0: {
                CompoundButton button = (CompoundButton) target;
                // The clicked view v is not used; only the stored button is toggled.
                button.setChecked(!button.isChecked());
                break;
            }
            default: {
                SignIn activity = (SignIn) target;
                CookiesKt.setCookieConsent(activity.getActivity(), true);
                Analytics.logSimpleEvent("Sign in with Google");

                // Consent and the event have already been recorded even when canStartSignIn
                // returns false.
                if (activity.canStartSignIn()) {
                    activity.setSignInEnabled(false);
                    SignIn.DefaultImpls.startSignIn$default(activity, false, null, null, new SignIn$onCreateView$1$1(activity), 7, null);
                }

                break;
            }
        }
    }
}
