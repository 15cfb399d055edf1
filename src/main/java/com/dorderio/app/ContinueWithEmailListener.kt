/*
 * Handles a tap on continue-with-email: it logs, hides the keyboard for the email field and, only
 * when the activity says onboarding should show, starts an email sign-in with the trimmed email,
 * the password held in the shared reference and the activity's three result callbacks.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.core.util.getTrimmedText
import com.dorderio.core.view.TextInputEditText
import app.core.AppLogger
import kotlin.jvm.internal.Ref
import com.dorderio.invitations.R
import com.dorderio.app.utilities.ViewUtils
import app.display.ResourceHelper

class ContinueWithEmailListener(private val activity: LandingActivity, private val autoFillPassword: Ref.ObjectRef<String>) : View.OnClickListener {

    override fun onClick(v: View?) {
        AppLogger.logInfo("Continue with email")

        val et = activity.findViewById<TextInputEditText>(R.id.etEmail)

        ResourceHelper.hideKeyboard(et)

        if (activity.shouldShowOnboarding()) {
            val email = activity.findViewById<TextInputEditText>(R.id.etEmail).getTrimmedText()

            // The password is read from the reference at tap time, so a value stored there after
            // this listener was built is still used.
            activity.signInWithEmailDefaults(email, "", password = autoFillPassword.element, signInSucceeded = activity.continueWithEmailSucceeded(), signInFailed = activity.continueWithEmailFailed(), signInCancelled = activity.continueWithEmailCancelled())
        }
    }
}
