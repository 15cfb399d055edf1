/*
 * Called with language and country codes, usually once a locale has been chosen. It starts
 * Facebook sign in with the stored token and profile, with reactivation off and email consent
 * fixed to true.
 */
package com.dorderio.app

import com.facebook.AccessToken

internal class LanguageFacebookSignInCallback(
    private val signIn: SignIn,
    private val token: AccessToken,
    private val email: String,
    private val firstName: String,
    private val lastName: String,
    private val enteredCustomEmail: Boolean
) : (String, String) -> Unit {
    override fun invoke(languageCode: String, countryCode: String) {
        signIn.signInWithFacebookToken(
            accessToken = token,
            email = email,
            firstName = firstName,
            lastName = lastName,
            enteredCustomEmail = enteredCustomEmail,
            reactivate = false,
            languageCode = languageCode,
            countryCode = countryCode,
            emailConsent = true
        )
    }
}
