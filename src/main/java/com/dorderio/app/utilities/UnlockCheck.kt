/*
 * Callback that takes a boolean result and decides among three outcomes: run the pending action,
 * finish as unlocked, or stop when there is no connection.
 */
package com.dorderio.app.utilities

import app.callbacks2.Analytics

internal class UnlockCheck(
    private val iab: SubscriptionIab,
    private val action: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        // A true result sets flavor to the literal shown, whatever the subscription state.
        if (it)
            iab.flavor = "watt"

        // The user counts as unlocked only when both the result and isSubscribed are true.
        val alreadyUnlocked = it && iab.isSubscribed
        // Order matters here. The cancelled and account-hold checks come before the plain unlocked
        // branch, so subscribers with such orders still run the action.
        when {
            alreadyUnlocked && iab.cancelledOrderIds.isNotEmpty() -> {
                iab.logIabMessage(StringBuilder(), " check subscription cancelled, executing action")
                action()
            }
            alreadyUnlocked && iab.accountHoldOrderIds.isNotEmpty() -> {
                iab.logIabMessage(StringBuilder(), " check account hold, executing action")
                action()
            }
            alreadyUnlocked -> {
                iab.logIabMessage(StringBuilder(), " check already unlocked, cancelling action")
                onProUnlocked(iab.activity)
                iab.unlockAndFinish(true)
            }
            // This branch is reached only when the user is not already unlocked. Being offline
            // stops the flow and releases progress and orientation.
            iab.activity.isOfflineWithToast -> {
                iab.logIabMessage(StringBuilder(), " check no connection, cancelling action")
                iab.dismissProgressAndUnlockOrientation()
            }
            else -> {
                iab.logIabMessage(StringBuilder(), " check locked, executing action")
                action()
            }
        }
    }
}
