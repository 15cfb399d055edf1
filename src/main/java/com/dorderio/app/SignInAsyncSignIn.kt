/*
 * Runs inside an Anko background task to turn an email sign-in response into stored user data,
 * then reports the outcome on the UI thread. processJsonResponse receives the raw result and
 * password with fromSignIn = true. Success shows the email notice, while any throwable is logged,
 * user data is reset, and the sign-in error is shown with the email and first name.
 */
package com.dorderio.app

import android.content.Context
import app.core.logThrowable
import app.network.NetworkResult
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.utilities.resetUserData
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

internal class SignInAsyncSignIn(
    private val context: Context,
    private val result: NetworkResult<JSONObject>,
    private val password: String,
    private val email: String,
    private val firstName: String
) : (AnkoAsyncContext<SignIn>) -> Unit {

    override fun invoke(self: AnkoAsyncContext<SignIn>) {
        // Kept outside the try so that the reset and error screen run only after a failure, once
        // the catch has finished.
        var error: Throwable? = null

        try {
            context.processJsonResponse(result.result, password, fromSignIn = true)
            self.uiThread { it.showEmailNotice("email", false) }
        } catch (t: Throwable) {
            error = t
            logThrowable(6, t)
        }

        if (error != null) {
            context.resetUserData()

            self.uiThread {
                it.showSignInError("email", "android_error", email = email, firstName = firstName, error = error)
            }
        }
    }
}
