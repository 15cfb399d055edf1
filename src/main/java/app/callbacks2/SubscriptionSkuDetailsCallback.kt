/*
 * Stores the subscription SKU details response in the shared details list, or records it as the
 * error, then sets subscriptionSkuDetailsLoaded and calls BillingHelper.checkCompletion with every
 * shared flag and list. It matches the one-off details callback except for the flag it sets.
 */
package app.callbacks2

import com.dorderio.app.utilities.isResultOk
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsResponseListener
import com.dorderio.app.utilities.BillingHelper
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref

class SubscriptionSkuDetailsCallback(
    private val skuDetails: MutableList<SkuDetails>,
    private val errorResult: Ref.ObjectRef<BillingResult>,
    private val subscriptionSkuDetailsLoaded: Ref.BooleanRef,
    private val oneOffSkuDetailsLoaded: Ref.BooleanRef,
    private val oneOffPurchasesLoaded: Ref.BooleanRef,
    private val subscriptionsLoaded: Ref.BooleanRef,
    private val callbackRef: WeakReference<((BillingResult?, List<SkuDetails>?, List<Purchase>?) -> Unit)?>,
    private val purchases: MutableList<Purchase>
) : SkuDetailsResponseListener {

    @Suppress("UNCHECKED_CAST")
    override fun onSkuDetailsResponse(result: BillingResult, list: MutableList<SkuDetails>?) {
        if (result.isResultOk() && !list.isNullOrEmpty())
            // Synchronized on the list itself, so appends from other callbacks that hold the same
            // list do not interleave. A null or empty list is treated as an error and overwrites
            // any stored error.
            synchronized(skuDetails) {
                skuDetails.addAll(list as List<SkuDetails>)
            }
        else
            errorResult.element = result

        subscriptionSkuDetailsLoaded.element = true

        BillingHelper.checkCompletion(oneOffSkuDetailsLoaded, subscriptionSkuDetailsLoaded, oneOffPurchasesLoaded, subscriptionsLoaded, callbackRef, errorResult, skuDetails, purchases)
    }
}
