/*
 * Retry callback passed from ValidationResultAction that re-runs validateIabReceiptOnServer with
 * the purchase, details and both flags captured at construction.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

class ValidationResultRetryAction(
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
