package com.dorderio.app.utilities

import app.callbacks2.Analytics

internal class UnlockCheck(
    private val iab: SubscriptionIab,
    private val action: () -> Unit
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it)
            iab.setFlavor(wattFlavorSuffix)

        // Only a true argument can count as already unlocked; false always skips the first three
        // branches.
        val alreadyUnlocked = it && iab.isSubscribed
        when {
            // Cancelled and on-hold orders are tested before the plain unlocked case, so a
            // subscribed user with either still gets the action.
            alreadyUnlocked && iab.cancelledOrderIds.isNotEmpty() -> {
                Analytics.logEvent(iab, StringBuilder(), " check subscription cancelled, executing action")
                action()
            }
            alreadyUnlocked && iab.accountHoldOrderIds.isNotEmpty() -> {
                Analytics.logEvent(iab, StringBuilder(), " check account hold, executing action")
                action()
            }
            alreadyUnlocked -> {
                Analytics.logEvent(iab, StringBuilder(), " check already unlocked, cancelling action")
                onProUnlocked(iab.activity)
                iab.unlockAndFinish(true)
            }
            // Reached only when not already unlocked; being offline ends the purchase instead of
            // running the action.
            iab.activity.isOfflineWithToast -> {
                Analytics.logEvent(iab, StringBuilder(), " check no connection, cancelling action")
                iab.onPurchaseFinished()
            }
            else -> {
                Analytics.logEvent(iab, StringBuilder(), " check locked, executing action")
                action()
            }
        }
    }
}
