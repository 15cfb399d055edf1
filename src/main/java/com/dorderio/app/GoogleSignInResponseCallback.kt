/*
 * Handles the server response to a Google sign in or registration request. It mirrors the Facebook
 * response handling but has no 400/401 email entry step, so those codes fall into the generic
 * error branch. Success starts GoogleSignInAsyncCallback in the background. 423 prompts
 * reactivation, 409 records a pending email and 404 retries with the same account, and every other
 * 4xx–500 code is logged and reported. The email, id token and given name for error reporting all
 * come from the account.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import app.core.logError
import app.network.NetworkResult
import okhttp3.RequestBody
import org.json.JSONObject

internal class GoogleSignInResponseCallback(
    private val reactivate: Boolean,
    private val newUser: Boolean,
    private val signIn: SignIn,
    private val account: GoogleSignInAccount,
    private val languageCode: String,
    private val countryCode: String,
    private val postParams: RequestBody,
    private val emailConsent: Boolean?
) : (NetworkResult<*>) -> Unit {
    override fun invoke(v: NetworkResult<*>) {
        val response = v.result

        when {
            // Reactivating an existing user expects 202, otherwise 200. The body must also be
            // non-null, so a 200 with an empty body goes to showSignInFailure.
            response != null && v.status == if (reactivate && !newUser) 202 else 200 -> {
                val applicationContext = signIn.getActivity().applicationContext

                // Skipped when the user has cancelled the sign in process
                if (!signIn.isSignInFlowStarted()) {
                    val callback = GoogleSignInAsyncCallback(
                        account = account,
                        context = applicationContext,
                        v = v,
                        newUser = newUser,
                        languageCode = languageCode,
                        countryCode = countryCode
                    )

                    // Only started while isSignInFlowStarted() returns false. The application
                    // context is passed instead of the activity.
                    doAsyncLogged(signIn, f = callback)
                }
            }
            // Inclusive range, so a 500 is handled here and not by showSignInFailure. The progress
            // indicator is hidden after any inner branch.
            v.status in 400..500 -> {
                when {
                    // New users with a 423 skip the prompt and reach the generic error branch. The
                    // reactivate callback gets postParams so it can resend the request.
                    v.status == 423 && !newUser -> {
                        signIn.getActivity().createAlertCompat(
                            title = R.string.your_account_is_currently_deactivated_reactivate_now_q,
                            message = R.string.reactivate_account_q,
                            callback = GoogleSignInReactivateCallback(
                                signIn = signIn,
                                postParams = postParams,
                                account = account,
                                languageCode = languageCode,
                                countryCode = countryCode,
                                emailConsent = emailConsent,
                                newUser = newUser
                            )
                        ).showAlertWithButtonDescriptions()
                    }
                    // True for a 409 whose message lacks "delet" (case-insensitive), including a
                    // null body or missing message, so the account email is stored under the "g"
                    // flow.
                    v.status == 409 &&
                            ((response as JSONObject?)?.optString("message")?.contains("delet", true) != true) -> {
                        signIn.setPendingEmail("g", account.email)
                    }
                    // A 404 for an existing user calls signInWithGoogleAccount again with the same
                    // account, but only while isSignInFlowStarted() returns false.
                    v.status == 404 && !newUser -> {
                        if (!signIn.isSignInFlowStarted()) {
                            signIn.signInWithGoogleAccount(account)
                        }
                    }
                    else -> {
                        val e = Exception("Failed to ${if (newUser) "register" else "sign in"}: ${v.status} - $response")

                        logError(e)

                        signIn.showSignInErrorDefaults(
                            flow = "g",
                            responseCode = v.status.toString(),
                            promoteEmail = account.email,
                            newUser = newUser,
                            socialToken = account.idToken,
                            firstName = account.givenName
                        )
                    }
                }

                signIn.getActivity().setProgressVisibility(View.GONE)
            }
            else -> {
                // Handles null bodies, unexpected success codes and statuses outside 400..500.
                signIn.showSignInFailure("g", response, v.status, account.email, newUser, account.idToken, account.givenName)
            }
        }
    }
}
