/*
 * Defers a call to SignIn.setProgressVisible with the stored asGuest flag until invoked.
 */
package com.dorderio.app

internal class SetProgressVisibleAction(
    private val signIn: SignIn,
    private val asGuest: Boolean
) : () -> Unit {
    override fun invoke() {
        signIn.setProgressVisible(asGuest)
    }
}
