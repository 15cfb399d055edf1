/*
 * Checks an email the user typed during Facebook sign-in and, if it is valid, continues the token
 * sign-in with that email.
 */
package com.dorderio.app

import com.dorderio.app.utilities.isValidEmail
import com.dorderio.invitations.R
import com.facebook.AccessToken

internal class SignInEmailValidator(
    private val signIn: SignIn,
    private val facebookToken: AccessToken,
    private val firstName: String,
    private val lastName: String,
    private val languageCode: String,
    private val countryCode: String?,
    private val emailConsent: Boolean?,
) : (email: String) -> Int? {
    /**
     * Returns null once the request has started, or the resource ID of the error message to show.
     * The request always sends confirmedEmail true and legalConsent false, and emailConsent is
     * forwarded as uploadConsent.
     */
    override fun invoke(email: String): Int? =
        if (email.isValidEmail) {
            signIn.signInWithFacebookToken(
                facebookToken, email, firstName, lastName,
                confirmedEmail = true, legalConsent = false,
                languageCode = languageCode,
                countryCode = countryCode,
                uploadConsent = emailConsent
            )
            null
        } else
            R.string.please_enter_a_valid_email_address
}
