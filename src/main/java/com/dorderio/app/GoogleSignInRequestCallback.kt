/*
 * Acts as the request callback for Google sign in. It passes the prepared body, account,
 * reactivation flag, locale codes and email consent to SignIn.createGoogleSignInRequest.
 * repeatContent is true whenever a consent value was supplied and false when it is null.
 */
package com.dorderio.app

import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import okhttp3.RequestBody

internal class GoogleSignInRequestCallback(
    private val signIn: SignIn,
    private val account: GoogleSignInAccount,
    private val reactivate: Boolean,
    private val languageCode: String,
    private val countryCode: String,
    private val emailConsent: Boolean?
) : (RequestBody) -> Unit {
    override fun invoke(body: RequestBody) {
        signIn.createGoogleSignInRequest(
            postParams = body,
            account = account,
            reactivate = reactivate,
            languageCode = languageCode,
            countryCode = countryCode,
            emailConsent = emailConsent,
            repeatContent = emailConsent != null
        )
    }
}
