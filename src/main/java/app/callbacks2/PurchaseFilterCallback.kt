/*
 * Handles the purchases query. It keeps only purchases whose order id is not ignored and, when an
 * allow-list is given, that contain at least one allowed product id. Kept purchases are added to
 * the shared list under its lock; a failed query instead replaces the shared error result. Either
 * way, it then sets subscriptionsLoaded and calls BillingHelper.checkCompletion with all four
 * flags and both lists.
 */
package app.callbacks2

import com.dorderio.app.utilities.isResultOk
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.utilities.BillingHelper
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class PurchaseFilterCallback(
    private val purchases: MutableList<Purchase>,
    private val errorResult: Ref.ObjectRef<BillingResult>,
    private val subscriptionsLoaded: Ref.BooleanRef,
    private val ignoredOrderIds: Set<String>,
    private val allowedProductIds: List<String>?,
    private val oneOffSkuDetailsLoaded: Ref.BooleanRef,
    private val subscriptionSkuDetailsLoaded: Ref.BooleanRef,
    private val oneOffPurchasesLoaded: Ref.BooleanRef,
    private val callbackRef: WeakReference<((BillingResult?, List<SkuDetails>?, List<Purchase>?) -> Unit)?>,
    private val skuDetails: MutableList<SkuDetails>
) : PurchasesResponseListener {

    override fun onQueryPurchasesResponse(result: BillingResult, list: MutableList<Purchase>) {
        if (result.isResultOk()) {
            synchronized(purchases) {
                purchases.addAll(list.filter {
                    // A null allowedProductIds keeps every purchase that is not ignored, while an
                    // empty list keeps none.
                    it.orderId !in ignoredOrderIds && (allowedProductIds == null || it.skus.any { allowedProductIds.contains(it) })
                })
            }
        } else
            errorResult.element = result

        // Set even when the query failed, so checkCompletion can finish with the error.
        subscriptionsLoaded.element = true

        BillingHelper.checkCompletion(oneOffSkuDetailsLoaded, subscriptionSkuDetailsLoaded, oneOffPurchasesLoaded, subscriptionsLoaded, callbackRef, errorResult, skuDetails, purchases)
    }
}
