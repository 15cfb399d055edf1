/*
 * Deferred action that starts a Google payment for the stored product.
 */
package com.dorderio.app.utilities

internal class PayWithGoogleAction(
    private val iab: SubscriptionIab,
    private val product: String
) : () -> Unit {
    override fun invoke() {
        iab.payWithGoogle(product)
    }
}
