/*
 * Retry callback for the generic validation-error path. It re-sends the same purchase, details and
 * cancelled/justPurchased flags to validateIabReceiptOnServer, with the same body as
 * ValidationResultRetryAction.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

class ValidationFallbackRetryAction(
    private val iab: SubscriptionIab,
    private val purchase: Purchase,
    private val productDetails: SkuDetails?,
    private val cancelled: Boolean,
    private val justPurchased: Boolean
) : () -> Unit
{
    override fun invoke() {
        iab.validateIabReceiptOnServer(purchase, productDetails, cancelled, justPurchased)
    }
}
