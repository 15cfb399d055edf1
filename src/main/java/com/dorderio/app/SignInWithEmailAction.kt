/*
 * Starts an email and password sign in. It shows the progress indicator, then sends the
 * credentials through SignIn.sendFirebaseSignIn with a SignInWithEmailCallback that holds the
 * three error handlers. The email is kept in a shared Ref.ObjectRef rather than a plain String, so
 * this action and its callback use one holder.
 */
package com.dorderio.app

import android.view.View
import kotlin.jvm.internal.Ref

internal class SignInWithEmailAction(
    private val signIn: SignIn,
    private val email: Ref.ObjectRef<String>,
    private val password: String,
    private val autoFillPassword: String,
    private val firstName: String,
    private val onInvalidEmail: (String) -> Unit,
    private val onUserDoesNotExist: (String) -> Unit,
    private val onWrongCredentials: (String) -> Unit
) : () -> Unit {
    override fun invoke() {
        signIn.getActivity().setProgressVisibility(View.VISIBLE)

        // email.element is read at invoke time, so the value sent is whatever the holder contains
        // then. The callback receives the holder itself rather than this value.
        signIn.sendFirebaseSignIn(
            email = email.element,
            password = password,
            autoFillPassword = autoFillPassword,
            callback = SignInWithEmailCallback(
                signIn = signIn,
                email = email,
                password = password,
                firstName = firstName,
                onInvalidEmail = onInvalidEmail,
                onUserDoesNotExist = onUserDoesNotExist,
                onWrongCredentials = onWrongCredentials
            )
        )
    }
}
