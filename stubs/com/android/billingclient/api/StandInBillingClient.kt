// Stand-in for Play Billing's client (com.android.billingclient.api), not the library: the store as
// it answers a buyer who pays nothing. It offers each product the app asks for at a list price, a
// purchase flow ends cancelled, and it holds no purchases to restore. Only a test's own call (hold)
// puts a purchase in it; nothing here makes one.
package com.android.billingclient.api

import android.app.Activity
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class StandInBillingClient(private val listener: PurchasesUpdatedListener) : BillingClient() {
    companion object {
        private val held = LinkedHashMap<String, MutableList<Purchase>>()

        /** Puts [purchase] of [type] ("subs" or "inapp") in the store, as a test's own purchase. */
        @JvmStatic
        fun hold(type: String, purchase: Purchase) = synchronized(held) { held.getOrPut(type) { mutableListOf() }.add(purchase) }

        /** Empties the store of what tests put in it. */
        @JvmStatic
        fun clear() = synchronized(held) { held.clear() }

        private fun held(type: String?): MutableList<Purchase> =
            synchronized(held) { held.filterKeys { type == null || it == type }.values.flatten().toMutableList() }

        private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

        /** The list price of [sku], in micros of US dollars, by the kind of product its id names. */
        private fun priceMicros(sku: String): Long {
            val dollars = when {
                ".monthly." in sku -> if (".discount." in sku) 4.99 else 9.99
                ".yearly." in sku -> if (".discount." in sku) 35.99 else 59.99
                ".lifetime." in sku -> 29.99
                sku.startsWith("credits.1.") -> 4.99
                sku.startsWith("credits.2.") || sku.startsWith("credits.3.discount.") -> 7.99
                else -> 19.99
            }
            return Math.round(dollars * 1_000_000)
        }

        private fun details(sku: String, type: String) = SkuDetails(JSONObject().put("productId", sku).put("type", type)
            .put("price", "$%.2f".format(java.util.Locale.US, priceMicros(sku) / 1E6)).put("price_amount_micros", priceMicros(sku))
            .put("price_currency_code", "USD").put("title", sku).put("description", "").put("skuDetailsToken", "token-$sku")
            .apply { if (type == SkuType.SUBS) put("subscriptionPeriod", if (".yearly." in sku) "P1Y" else "P1M") }.toString())
    }

    private val main = Handler(Looper.getMainLooper())
    private var state = ConnectionState.DISCONNECTED

    override fun getConnectionState() = state

    override fun isReady() = state == ConnectionState.CONNECTED

    override fun startConnection(stateListener: BillingClientStateListener) {
        state = ConnectionState.CONNECTED
        main.post { stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)) }
    }

    override fun endConnection() {
        state = ConnectionState.CLOSED
    }

    override fun isFeatureSupported(feature: String) = result(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    override fun querySkuDetailsAsync(params: SkuDetailsParams, responseListener: SkuDetailsResponseListener) {
        val details = params.skusList.map { details(it, params.skuType) }
        main.post { responseListener.onSkuDetailsResponse(result(BillingResponseCode.OK), details) }
    }

    override fun queryPurchasesAsync(skuType: String, responseListener: PurchasesResponseListener) {
        val purchases = held(skuType)
        main.post { responseListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases) }
    }

    /** The buyer leaves the store's sheet without paying; a purchase a test put in the store comes back as bought. */
    override fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val purchases = held(null)
        main.post {
            if (purchases.isEmpty()) listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
            else listener.onPurchasesUpdated(result(BillingResponseCode.OK), purchases)
        }
        return result(BillingResponseCode.OK)
    }

    override fun acknowledgePurchase(params: AcknowledgePurchaseParams, responseListener: AcknowledgePurchaseResponseListener) {
        val owned = held(null).any { it.purchaseToken == params.purchaseToken }
        main.post { responseListener.onAcknowledgePurchaseResponse(result(if (owned) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED)) }
    }

    override fun consumeAsync(params: ConsumeParams, responseListener: ConsumeResponseListener) {
        val consumed = synchronized(held) { held.values.any { list -> list.removeAll { it.purchaseToken == params.purchaseToken } } }
        main.post { responseListener.onConsumeResponse(result(if (consumed) BillingResponseCode.OK else BillingResponseCode.ITEM_NOT_OWNED), params.purchaseToken) }
    }

    override fun showInAppMessages(activity: Activity, params: InAppMessageParams, responseListener: InAppMessageResponseListener): BillingResult {
        main.post { responseListener.onInAppMessageResponse(InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null)) }
        return result(BillingResponseCode.OK)
    }

    // The app does not call these; they answer that the store offers nothing of the kind.

    override fun queryPurchasesAsync(params: QueryPurchasesParams, responseListener: PurchasesResponseListener) =
        responseListener.onQueryPurchasesResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), mutableListOf())

    override fun queryProductDetailsAsync(params: QueryProductDetailsParams, responseListener: ProductDetailsResponseListener) =
        responseListener.onProductDetailsResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), mutableListOf())

    override fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, responseListener: PurchaseHistoryResponseListener) =
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null)

    override fun queryPurchaseHistoryAsync(skuType: String, responseListener: PurchaseHistoryResponseListener) =
        responseListener.onPurchaseHistoryResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null)

    override fun launchPriceChangeConfirmationFlow(activity: Activity, params: PriceChangeFlowParams, listener: PriceChangeConfirmationListener) =
        listener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED))
}
