/*
 * Dialog-click form of UnlockRetryAction. It ignores the dialog and makes the same
 * unlockIfPurchased call, so another failure is handled by a new UnlockResultHandler.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal class UnlockRetryClick(private val iab: SubscriptionIab, private val product: String) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        unlockIfPurchased(
            iab.activity,
            UnlockFlagProvider(product),
            UnlockResultHandler(iab, product),
            UnlockFromOtherPaymentMethodAction(iab)
        )
    }
}
