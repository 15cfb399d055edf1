/*
 * Runs with the outcome of unlocking after a successful validation. It puts the purchase back as
 * pending, then shows the original validation response together with the unlock result, offering a
 * retry through ValidationResultRetryAction.
 */
package com.dorderio.app.utilities

import app.network.NetworkResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

class ValidationResultAction(
    private val iab: SubscriptionIab, private val purchase: Purchase,
    private val productDetails: SkuDetails?,
    private val justPurchased: Boolean,
    private val response: NetworkResult<out Any>,
    private val cancelled: Boolean
) : Function1<NetworkResult<Any>, Unit>
{
    override fun invoke(unlockResult: NetworkResult<Any>) {
        // Restores the pending purchase that ValidateReceiptResultHandler cleared before
        // unlocking.
        iab.pendingPurchase = purchase

        iab.showValidationError(
            purchase,
            productDetails,
            justPurchased,
            response,
            unlockResult,
            ValidationResultRetryAction(iab, purchase, productDetails, cancelled, justPurchased)
        )
    }
}
