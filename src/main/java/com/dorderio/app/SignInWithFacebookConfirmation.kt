/*
 * Fills in the Yes/No buttons of a Facebook sign-in confirmation dialog. Yes shows the progress
 * indicator and calls signIn.createFacebookSignInRequest again with the stored values.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.invitations.R
import com.facebook.AccessToken
import okhttp3.RequestBody
import org.jetbrains.anko.AlertBuilder

internal class SignInWithFacebookConfirmation(
    private val signIn: SignIn,
    private val postParams: RequestBody,
    private val token: AccessToken,
    private val email: String?,
    private val firstName: String,
    private val lastName: String,
    private val enteredCustomEmail: Boolean,
    private val languageCode: String,
    private val countryCode: String,
    private val emailConsent: Boolean?,
    private val newUser: Boolean
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(R.string.yes) {
            signIn.activity.setProgressVisibility(View.VISIBLE)
            // The hard-coded true is the only argument not taken from a field.
            signIn.createFacebookSignInRequest(postParams, token, email, firstName, lastName, enteredCustomEmail, true, languageCode, countryCode, emailConsent, newUser)
        }
        // The empty handler only dismisses the dialog, and no request is sent.
        alert.negativeButton(R.string.no) { }
    }

}
