/*
 * Deferred action that re-runs unlockIfPurchased with a fresh flag provider, result handler and
 * other-method fallback for the product.
 */
package com.dorderio.app.utilities

internal class UnlockRetryAction(private val iab: SubscriptionIab, private val product: String) : () -> Unit {
    override fun invoke() {
        unlockIfPurchased(
            iab.activity,
            UnlockFlagProvider(product),
            UnlockResultHandler(iab, product),
            UnlockFromOtherPaymentMethodAction(iab)
        )
    }
}
