/*
 * Finishes sign-in only when the activity is not running, authentication is underway without
 * visible progress, and the flow has started.
 */
package com.dorderio.app

internal class SignInFinishIfIdle(private val signIn: SignIn) : () -> Unit {

    override fun invoke() {
        if (
            !signIn.activity.isRunning &&
            (signIn.isAuthenticating && !signIn.activity.isProgressShowing)
            && signIn.activity.isSignInFlowStarted
        )
            signIn.finish()
    }
}
