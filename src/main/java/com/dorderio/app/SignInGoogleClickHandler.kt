/*
 * Handles the Google button. It clears the same guest-mode-dependent preference as the Facebook
 * path, then starts Google sign-in from the activity.
 */
package com.dorderio.app

import app.display.removePreference
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.prefs

internal class SignInGoogleClickHandler(
    private val signIn: SignIn
) : () -> Unit {

    override fun invoke() {
        if (!signIn.isRedirectFromGuestMode && isPdfFreeFlavor)
            prefs.removePreference("prefsKeyHasAllFuturePdfFontsRights")

        signIn.googleAuthentication.signInWithGoogle(signIn.activity)
    }
}
