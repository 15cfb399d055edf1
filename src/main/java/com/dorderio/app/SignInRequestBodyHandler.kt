/*
 * Takes a built request body and starts an email sign-in with it. The email is read from a shared
 * Ref at call time, so any change made after construction is used.
 */
package com.dorderio.app

import kotlin.jvm.internal.Ref
import okhttp3.RequestBody

internal class SignInRequestBodyHandler(
    private val signIn: SignIn,
    private val email: Ref.ObjectRef<String>,
    private val password: String,
    private val firstName: String,
    private val onInvalidEmail: (String) -> Unit,
    private val onUserDoesNotExist: (String) -> Unit,
    private val onWrongCredentials: (String) -> Unit
) : (RequestBody) -> Unit {

    override fun invoke(postParams: RequestBody) {
        // The fifth argument is false here, while the dialog confirm path passes true.
        signIn.createEmailSignInRequest(
            postParams, email.element, password, firstName, false,
            onInvalidEmail,
            onUserDoesNotExist,
            onWrongCredentials
        )
    }
}
