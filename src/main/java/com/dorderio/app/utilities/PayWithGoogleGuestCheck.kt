/*
 * Deferred action that runs the Google payment only through the helper's checkAndRun gate.
 */
package com.dorderio.app.utilities

internal class PayWithGoogleGuestCheck(
    private val iab: SubscriptionIab,
    private val product: String
) : () -> Unit {
    override fun invoke() {
        iab.checkAndRun(PayWithGoogleAction(iab, product))
    }
}
