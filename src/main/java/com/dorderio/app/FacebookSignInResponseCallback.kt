/*
 * Handles the server response to a Facebook sign in or registration request. A success status
 * starts background processing of the result. Specific 4xx codes lead to a reactivation prompt, an
 * email entry dialog, a pending email record or a retried sign in, and any other 4xx–500 code is
 * logged and shown as an error. All remaining responses go to SignIn.showSignInFailure. The
 * constructor keeps every input of the original request, including postParams, so follow-up
 * dialogs and retries can rebuild it.
 */
package com.dorderio.app

import android.text.InputType
import android.view.View
import app.display.getString
import com.dorderio.core.util.createAlertCompat
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showEditTextDialog
import com.dorderio.invitations.R
import com.facebook.AccessToken
import app.core.logError
import app.network.NetworkResult
import okhttp3.RequestBody
import org.json.JSONObject

internal class FacebookSignInResponseCallback(
    private val reactivate: Boolean,
    private val newUser: Boolean,
    private val signIn: SignIn,
    private val token: AccessToken,
    private val firstName: String,
    private val lastName: String,
    private val enteredCustomEmail: Boolean,
    private val languageCode: String,
    private val countryCode: String,
    private val emailConsent: Boolean?,
    private val email: String,
    private val postParams: RequestBody
) : (NetworkResult<*>) -> Unit {
    /**
     * Branches on the HTTP status in v.status and on the parsed body in v.result, which is cast to
     * JSONObject wherever its message is read.
     */
    override fun invoke(v: NetworkResult<*>) {
        val response = v.result

        val status = v.status

        // Local helper used only by the 400/401 branch. It asks the user to type an email, and
        // FacebookEmailEntryCallback continues the Facebook sign in with that address.
        fun showEmailEntryDialogForNetworkFailure() {
            val title = getString(R.string.please_enter_your_email)
            val emailLabel = getString(R.string.e_mail)
            val errorText = getString(
                when {
                    // The "valid email" hint appears only when the user already typed a custom
                    // email and the server returned 400 with the message "Not a valid email".
                    // Every other case, including a null body, falls back to
                    // could_not_get_email_from_fb.
                    enteredCustomEmail && status == 400 ->
                        when ((response as JSONObject?)?.optString("message")) {
                            "Not a valid email" -> R.string.please_enter_a_valid_email_address
                            else -> R.string.could_not_get_email_from_fb
                        }
                    else -> R.string.could_not_get_email_from_fb
                }
            )

            signIn.getActivity().showEditTextDialog(
                title,
                emailLabel,
                errorText,
                null,
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                null,
                callback = FacebookEmailEntryCallback(
                    signIn = signIn,
                    token = token,
                    firstName = firstName,
                    lastName = lastName,
                    languageCode = languageCode,
                    countryCode = countryCode,
                    emailConsent = emailConsent
                )
            )
        }

        when {
            // Success needs a non-null body and the expected status. Reactivating an existing user
            // (reactivate=true, newUser=false) expects 202, and every other combination expects
            // 200, so a 200 during reactivation does not count as success.
            response != null && v.status == if (reactivate && !newUser) 202 else 200 -> {
                val applicationContext = signIn.getActivity().applicationContext

                // Skipped when the user has cancelled the sign in process
                if (!signIn.isSignInFlowStarted()) {
                    // The async callback gets the application context rather than the activity,
                    // and doAsyncLogged runs it with signIn as the receiver.
                    val callback = FacebookSignInAsyncCallback(
                        token = token,
                        email = email,
                        context = applicationContext,
                        v = v,
                        newUser = newUser,
                        languageCode = languageCode,
                        countryCode = countryCode,
                        firstName = firstName
                    )

                    doAsyncLogged(signIn, f = callback)
                }
            }
            // Covers statuses 400 to 500 inclusive. The inner cases are checked in order, and the
            // progress indicator is hidden after whichever one runs.
            status in 400..500 -> {
                when {
                    // A 423 only prompts for reactivation for existing users. A 423 with
                    // newUser=true falls through to the generic error branch.
                    v.status == 423 && !newUser -> {
                        signIn.getActivity().createAlertCompat(
                            title = R.string.your_account_is_currently_deactivated_reactivate_now_q,
                            message = R.string.reactivate_account_q,
                            callback = FacebookSignInReactivateCallback(
                                signIn = signIn,
                                postParams = postParams,
                                token = token,
                                email = email,
                                firstName = firstName,
                                lastName = lastName,
                                enteredCustomEmail = enteredCustomEmail,
                                languageCode = languageCode,
                                countryCode = countryCode,
                                emailConsent = emailConsent,
                                newUser = newUser
                            )
                        ).showAlertWithButtonDescriptions()
                    }
                    (status == 400 || status == 401) -> {
                        // Records the "fb" flow state before the email dialog, so later steps can
                        // tell which flow asked for the email.
                        signIn.setFlowState("fb", newUser)

                        showEmailEntryDialogForNetworkFailure()
                    }
                    // Matches a 409 unless the message contains "delet" in any case. A null body
                    // or a missing message (optString gives an empty string) also matches, and a
                    // 409 that mentions deletion reaches the generic error branch.
                    status == 409 &&
                            ((response as JSONObject?)?.optString("message")?.contains("delet", true) != true) -> {
                        signIn.setPendingEmail("fb", email)
                    }
                    // For an existing user, a 404 restarts Facebook sign in through
                    // signInWithFacebook with the same token and profile. This happens only while
                    // isSignInFlowStarted() returns false, and a 404 for a new user goes to the
                    // generic error branch.
                    v.status == 404 && !newUser -> {
                        if (!signIn.isSignInFlowStarted()) {
                            signIn.signInWithFacebook(
                                accessToken = token,
                                email = email,
                                firstName = firstName,
                                lastName = lastName,
                                enteredCustomEmail = enteredCustomEmail
                            )
                        }
                    }
                    else -> {
                        // The logged message includes status and body, e.g. "Failed to sign in:
                        // 403 - {…}" for an existing user.
                        val e = Exception("Failed to ${if (newUser) "register" else "sign in"}: ${v.status} - $response")

                        logError(e)

                        signIn.showSignInErrorDefaults(
                            flow = "fb",
                            responseCode = v.status.toString(),
                            promoteEmail = email,
                            newUser = newUser,
                            socialToken = token.token,
                            firstName = firstName
                        )
                    }
                }

                // Runs after every inner branch of the 400..500 case, including those that open
                // dialogs.
                signIn.getActivity().setProgressVisibility(View.GONE)
            }
            else -> {
                // Reached on a null body, on a success-range status that isn't the expected one
                // (e.g. 200 while reactivating), or on any status outside 400..500.
                signIn.showSignInFailure("fb", response, status, email, newUser, token.token, firstName)
            }
        }
    }
}
