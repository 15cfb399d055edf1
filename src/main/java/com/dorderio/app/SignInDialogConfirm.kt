/*
 * Confirm action of a dialog that re-sends an email sign-in. It shows the progress indicator and
 * passes the stored body, credentials and error callbacks to signIn.createEmailSignInRequest.
 */
package com.dorderio.app

import android.content.DialogInterface
import android.view.View
import okhttp3.RequestBody

internal class SignInDialogConfirm(
    private val signIn: SignIn,
    private val postParams: RequestBody,
    private val email: String,
    private val password: String,
    private val firstName: String,
    private val onInvalidEmail: (String) -> Unit,
    private val onUserDoesNotExist: (String) -> Unit,
    private val onWrongCredentials: (String) -> Unit
) : (DialogInterface) -> Unit {

    override fun invoke(dialog: DialogInterface) {
        signIn.activity.setProgressVisibility(View.VISIBLE)

        // The fifth argument is true here, while SignInRequestBodyHandler passes false for the
        // same call.
        signIn.createEmailSignInRequest(
            postParams, email, password, firstName, true,
            onInvalidEmail,
            onUserDoesNotExist,
            onWrongCredentials
        )
    }
}
