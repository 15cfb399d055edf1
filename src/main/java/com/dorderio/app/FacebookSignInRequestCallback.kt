/*
 * Acts as the request callback for Facebook sign in. It receives a prepared request body and hands
 * it to SignIn.createFacebookSignInRequest together with the stored access token, profile fields,
 * reactivation flag, locale codes and email consent.
 */
package com.dorderio.app

import com.facebook.AccessToken
import okhttp3.RequestBody

internal class FacebookSignInRequestCallback(
    private val signIn: SignIn,
    private val token: AccessToken,
    private val email: String,
    private val firstName: String,
    private val lastName: String,
    private val enteredCustomEmail: Boolean,
    private val reactivate: Boolean,
    private val languageCode: String,
    private val countryCode: String,
    private val emailConsent: Boolean?
) : (RequestBody) -> Unit {
    override fun invoke(body: RequestBody) {
        // repeatContent is derived from consent: a given value of true or false sends true, and a
        // null consent sends false.
        signIn.createFacebookSignInRequest(
            body,
            token,
            email,
            firstName,
            lastName,
            enteredCustomEmail,
            reactivate,
            languageCode,
            countryCode,
            emailConsent,
            repeatContent = emailConsent != null
        )
    }
}
