/*
 * Runs on a background thread after a successful Facebook sign-in. It stores the access token and
 * email in default preferences and processes the login response, then shows the email notice on
 * the UI thread. If any step throws, the throwable is logged, user state is cleared, and a sign-in
 * error tagged "fb" is shown instead.
 */
package com.dorderio.app

import android.content.Context
import com.dorderio.app.utilities.clearUserState
import com.dorderio.app.utilities.processLoginInfo
import com.facebook.AccessToken
import app.core.logThrowable
import app.network.NetworkResult
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import app.display.getDefaultPreferences
import app.display.putString
import app.display.removePreference
import org.jetbrains.anko.AnkoAsyncContext

internal class SignInWithFacebookProfileTask(
    private val token: AccessToken,
    private val email: String?,
    private val context: Context,
    private val result: NetworkResult<JSONObject>,
    private val newUser: Boolean,
    private val languageCode: String,
    private val countryCode: String,
    private val firstName: String
) : (AnkoAsyncContext<SignIn>) -> Unit {

    override fun invoke(ctx: AnkoAsyncContext<SignIn>) {
        try {
            getDefaultPreferences().putString("userProfileKeyFacebookToken", token.token)
            // A null email removes the stored one rather than keeping an earlier value.
            if (email != null)
                getDefaultPreferences().putString("user_email", email)
            else
                getDefaultPreferences().removePreference("user_email")

            processLoginInfo(context, result.result, "", newUser, true, languageCode, countryCode)

            // UI work is posted back through the async context because invoke runs off the main
            // thread.
            ctx.uiThread { signIn ->
                signIn.showEmailNotice("fb", newUser)
            }
        } catch (t: Throwable) {
            logThrowable(6, t)

            // Needed because the failure can come after the token or email have already been
            // written above.
            context.clearUserState()

            ctx.uiThread { signIn ->
                signIn.showSignInErrorDefaults("fb", "android_error", email, newUser, token.token, firstName = firstName, throwable = t)
            }
        }
    }

}
