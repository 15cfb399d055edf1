/*
 * Runs on a background thread after a successful Google sign-in. It stores the ID token and email
 * in default preferences and processes the login response, then shows the email notice on the UI
 * thread. Any throwable is logged, user state is cleared, and a sign-in error tagged "g" is shown
 * on the UI thread.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.app.utilities.clearUserState
import com.dorderio.app.utilities.processLoginInfo
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import app.core.logThrowable
import app.network.NetworkResult
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import app.display.getDefaultPreferences
import app.display.putString
import app.display.removePreference
import org.jetbrains.anko.AnkoAsyncContext

internal class SignInWithGoogleProfileTask(
    private val account: GoogleSignInAccount,
    private val context: Context,
    private val result: NetworkResult<JSONObject>,
    private val newUser: Boolean,
    private val languageCode: String,
    private val countryCode: String
) : (AnkoAsyncContext<SignIn>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<SignIn>) {
        try {
            // A null ID token throws here before anything is stored, and the catch block handles
            // it like any other failure.
            getDefaultPreferences().putString("userProfileKeyGoogleToken", account.idToken!!)
            // A null email removes the stored one rather than keeping an earlier value.
            if (account.email != null)
                getDefaultPreferences().putString("user_email", account.email!!)
            else
                getDefaultPreferences().removePreference("user_email")

            processLoginInfo(context, result.result, "", newUser, true, languageCode, countryCode)

            ctx.uiThread { signIn ->
                signIn.showEmailNotice("g", newUser)
            }
        } catch (t: Throwable) {
            logThrowable(6, t)

            // Clears state that earlier steps may already have written before the failure.
            context.clearUserState()

            ctx.uiThread { signIn ->
                signIn.showSignInErrorDefaults("g", "android_error", account.email, newUser, account.idToken, firstName = account.givenName, throwable = t)
            }
        }
    }

}
