/*
 * Reports whether a purchase's order ID is already among the account-hold order IDs recorded on
 * the SubscriptionIab.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase

class ExistingOrderIdCheck(private val iab: SubscriptionIab) : Function1<Purchase, Boolean>
{
    override fun invoke(purchase: Purchase): Boolean {
        return purchase.orderId in iab.accountHoldOrderIds
    }
}
