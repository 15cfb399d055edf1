/*
 * Handles the Facebook button. It requests public_profile and email read permissions and, with a
 * usable access token, fetches the first name, last name and email through a Graph "me" request
 * answered by FacebookProfileCallback. The progress indicator is shown before the permission step
 * and again after it succeeds. A missing token or user ID hides the indicator, logs which part was
 * absent and shows a retry toast.
 */
package com.dorderio.app

import android.os.Bundle
import android.view.View
import app.core.logError
import app.dialogs.FacebookProfileCallback
import app.display.removePreference
import app.display.sp
import com.dorderio.app.utilities.currentToken
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.performWithFbReadPermissionsFromActivity
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.toast
import com.dorderio.invitations.R
import com.facebook.GraphRequest

internal class SignInFacebookClickHandler(
    private val signIn: SignIn
) : () -> Unit {

    override fun invoke() {
        if (!signIn.isRedirectFromGuestMode && isPdfFreeFlavor)
            prefs.removePreference("prefsKeyHasAllFuturePdfFontsRights")

        signIn.activity.setProgressVisibility(View.VISIBLE)
        val permissions = setOf("public_profile", "email")
        signIn.activity.performWithFbReadPermissionsFromActivity(
            signIn.facebookCallbackManager,
            permissions
        ) {
            // A null result only hides the progress indicator; no request or toast follows.
            if (it != null) {
                signIn.activity.setProgressVisibility(View.VISIBLE)
                val token = currentToken

                // Both failures arrive here. They are logged separately, so a token missing its
                // user ID and a missing token each produce their own entry.
                if (token?.token == null || token.userId.isEmpty()) {
                    signIn.activity.setProgressVisibility(View.GONE)

                    if (token?.token == null)
                        logError(Exception("Facebook token disappeared"))
                    if (token?.userId?.isEmpty() == true)
                        logError(Exception("Facebook user ID missing"))

                    // Joins two string resources into a single toast, one per line.
                    signIn.activity.toast("${R.string.terrible_failure.sp}\n${R.string.please_try_again_soon.sp}")
                } else {
                    val tt = FacebookProfileCallback(signIn, token)
                    val request = GraphRequest.newMeRequest(token, tt)
                    val data = Bundle()
                    // The Graph API returns only the fields named here, so these are all the
                    // callback receives.
                    data.putString("fields", "first_name,last_name,email")
                    request.parameters = data
                    request.executeAsync()
                }
            } else {
                signIn.activity.setProgressVisibility(View.GONE)
            }
        }
    }
}
