/*
 * Failure callback that acknowledges the purchase with an empty completion handler, then unlocks
 * and finishes through the iab.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase

class ValidationFailedAction(private val iab: SubscriptionIab, private val purchase: Purchase) :
    Function0<Unit>
{
    override fun invoke() {
        iab.billingHelper.acknowledgePurchase(purchase) { }
        iab.unlockAndFinish()
    }
}
