/*
 * Handles the server's reply to an email sign-in or reactivation request and picks the next step
 * by status code. On success with a body, it builds the profile through SignInWithEmailProfile in
 * a background task, unless signIn says the flow has already started. Every status from 400 to 500
 * hides the progress indicator first. Within that range, 400/401 and 404 go to the supplied
 * callbacks, 423 opens a dialog offering SignInWithEmailReactivation, and any other code in the
 * range is logged and shown as a sign-in error. Any other status goes to
 * showSignInFailureDefaults.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.app.utilities.GoogleAuthentication
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import app.core.logException
import app.network.NetworkResult
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * Used as a function over the network result, so an instance can be passed straight to the request
 * as its completion callback.
 */
internal class SignInWithEmailCallback(
    private val reactivate: Boolean,
    private val signIn: SignIn,
    private val onInvalidEmail: ((String) -> Unit)?,
    private val onWrongCredentials: (String) -> Unit,
    private val email: String,
    private val onUserDoesNotExist: ((String) -> Unit)?,
    private val firstName: String,
    private val password: String,
    private val postParams: RequestBody
) : (NetworkResult<JSONObject>) -> Unit {

    override fun invoke(result: NetworkResult<JSONObject>) {
        // a reactivation request expects 202 instead of 200
        val statusCode = if (reactivate) 202 else 200
        // Both a body and an exact status match are required. For example, with reactivate true, a
        // 200 with a body is not success, and since it lies outside 400..500 it ends in
        // showSignInFailureDefaults.
        if (result.result != null && result.status == statusCode) {
            // Taken on the calling thread so the background block below does not need to touch the
            // activity.
            val applicationContext = signIn.activity.applicationContext
            // Returns without hiding progress or starting anything, so a second result cannot
            // start a second profile build.
            if (signIn.isSignInFlowStarted)
                return
            doAsyncLogged(signIn) { SignInWithEmailProfile(applicationContext, result, password, email, firstName)(this) }
        } else if (result.status in 400..500) {
            // Only the combination of lazy sign-in set to true and invokedFromCallback set to
            // false flips the flag. Any other combination leaves it as it is.
            if (GoogleAuthentication.enableLazySignIn == true && GoogleAuthentication.invokedFromCallback == false) {
                GoogleAuthentication.invokedFromCallback = true
            }

            signIn.activity.setProgressVisibility(View.GONE)

            when (result.status) {
                400, 401 -> {
                    // Runs for both 400 and 401 before any callback fires.
                    signIn.setFlowState("email", false)
                    if (result.status == 400) {
                        // Only a 400 reads the message. A missing body gives null, which falls to
                        // the else branch.
                        val message = result.result?.optString("message")

                        when (message) {
                            "Not a valid email" -> {
                                // A local copy lets the nullable function property be called after
                                // the null check.
                                val doOnInvalidEmail = onInvalidEmail
                                if (doOnInvalidEmail != null) {
                                    doOnInvalidEmail(email)
                                } else {
                                    onWrongCredentials(email)
                                }
                            }
                            else -> onWrongCredentials(email)
                        }
                    } else {
                        onWrongCredentials(email)
                    }
                }
                404 -> {
                    val doOnUserDoesNotExist = onUserDoesNotExist

                    // With no callback, 404 is handled like wrong credentials, including the flow
                    // reset. With a callback, the flow state is left unchanged.
                    if (doOnUserDoesNotExist != null) {
                        doOnUserDoesNotExist(email)
                    } else {
                        signIn.setFlowState("email", false)
                        onWrongCredentials(email)
                    }
                }
                423 -> {
                    // the account is deactivated, offer to sign in again with reactivation
                    signIn.activity.alertCompat(
                        R.string.your_account_is_currently_deactivated_reactivate_now_q,
                        R.string.reactivate_account_q
                    ) {
                        // Yes retries through SignInWithEmailReactivation with the same request
                        // body, credentials and callbacks. No only closes the dialog.
                        positiveButton(
                            R.string.yes,
                            SignInWithEmailReactivation(signIn, postParams, email, password, firstName, onInvalidEmail, onUserDoesNotExist, onWrongCredentials)
                        )
                        negativeButton(R.string.no) { }
                    }.showAlertWithButtonDescriptions()
                }
                else -> {
                    // Because the range is inclusive, this also catches codes such as 403 or 500.
                    val error = "Failed to sign in: ${result.status} - ${result.result}"
                    logException(Exception(error))

                    signIn.showSignInErrorDefaults("email", result.status.toString(), email, firstName = firstName)
                }
            }
        } else {
            // Reached for statuses below 400 or above 500, including the expected success code
            // when the body is null.
            signIn.showSignInFailureDefaults("email", result.result, result.status, email, firstName = firstName)
        }
    }

}
