/*
 * Called with language and country codes. It starts Google sign in for the stored account with the
 * second argument false and email consent fixed to true.
 */
package com.dorderio.app

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

internal class LanguageGoogleSignInCallback(
    private val signIn: SignIn,
    private val googleAccount: GoogleSignInAccount
) : (String, String) -> Unit {
    override fun invoke(languageCode: String, countryCode: String) {
        signIn.signInWithGoogleSession(
            googleAccount,
            false,
            languageCode = languageCode,
            countryCode = countryCode,
            emailConsent = true
        )
    }
}
