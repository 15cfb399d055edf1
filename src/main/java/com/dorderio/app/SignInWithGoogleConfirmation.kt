/*
 * Fills in the Yes/No buttons of a Google sign-in confirmation dialog. Yes shows the progress
 * indicator and sends the Google sign-in request again for the same account. No only dismisses the
 * dialog.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.invitations.R
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import okhttp3.RequestBody
import org.jetbrains.anko.AlertBuilder

internal class SignInWithGoogleConfirmation(
    private val signIn: SignIn,
    private val postParams: RequestBody,
    private val account: GoogleSignInAccount,
    private val languageCode: String,
    private val countryCode: String,
    private val emailConsent: Boolean?,
    private val newUser: Boolean
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(R.string.yes) {
            signIn.activity.setProgressVisibility(View.VISIBLE)
            // The hard-coded true is the only argument not taken from a field.
            signIn.createGoogleSignInRequest(postParams, account, true, languageCode, countryCode, emailConsent, newUser)
        }
        alert.negativeButton(R.string.no) { }
    }

}
