/*
 * Opens the activity's feedback form when invoked, prefilled with the user's email and given name.
 * It attaches a CantSignInDialogCallback built from the flow name, new-user flag, reason, token
 * and optional error, so the form carries the details of the failed sign in.
 */
package com.dorderio.app

import com.dorderio.app.utilities.showFeedbackFormAppendingData

internal class CantSignInDialogAction(
    private val signIn: SignIn,
    private val email: String,
    private val givenName: String,
    private val flow: String,
    private val newUser: Boolean,
    private val reason: String,
    private val token: String,
    private val error: Throwable?
) : () -> Unit {
    override fun invoke() {
        signIn.getActivity().showFeedbackFormAppendingData(
            email = email,
            firstName = givenName,
            append = CantSignInDialogCallback(
                flow = flow,
                newUser = newUser,
                reason = reason,
                token = token,
                error = error
            )
        )
    }
}
