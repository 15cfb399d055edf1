/*
 * Wraps iab.unlockAndFinish() as a zero-argument callback for places expecting a Function0.
 */
package com.dorderio.app.utilities

class UnlockFromOtherPaymentMethodAction(private val iab: SubscriptionIab) : Function0<Unit>
{
    override fun invoke() {
        iab.unlockAndFinish()
    }
}
