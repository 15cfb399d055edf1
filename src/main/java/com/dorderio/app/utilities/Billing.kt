package com.dorderio.app.utilities

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

/** The results the billing helper reports when the store can't be asked. */
object BillingResults {
    private fun result(code: Int, message: String): BillingResult =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    @JvmField val OK = result(BillingClient.BillingResponseCode.OK, "")
    @JvmField val IN_PROGRESS = result(BillingClient.BillingResponseCode.DEVELOPER_ERROR, "Client is already in the process of connecting to billing service.")
    @JvmField val SERVICE_DISCONNECTED = result(BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Service connection is disconnected.")
    @JvmField val SERVICE_TIMEOUT = result(BillingClient.BillingResponseCode.SERVICE_TIMEOUT, "Timeout communicating with service.")
    @JvmField val BILLING_UNAVAILABLE = result(BillingClient.BillingResponseCode.BILLING_UNAVAILABLE, "Billing service unavailable on device.")
    @JvmField val SUBSCRIPTIONS_NOT_SUPPORTED = result(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support subscriptions.")
    @JvmField val EXTRA_PARAMS_NOT_SUPPORTED = result(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support extra params.")
    @JvmField val MULTI_ITEM_NOT_SUPPORTED = result(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support multi-item purchases.")
    @JvmField val PRODUCT_DETAILS_NOT_SUPPORTED = result(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Client does not support ProductDetails.")
    @JvmField val ALTERNATIVE_BILLING_NOT_SUPPORTED = result(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Play Store version installed does not support alternative billing.")
    @JvmField val OFFER_ID_TOKEN_NOT_SUPPORTED = result(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, "Current client doesn't support offer id token.")
}

/** Takes purchase updates nobody waits for, as when only existing purchases are checked. */
object BillingScope : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        logBillingResult(result)
    }
}

/** The answer of a purchases query: its result and what was found. */
class PurchaseQueryResult(val result: BillingResult, val purchases: List<Purchase>)

interface PurchasesCallback {
    fun onPurchasesResult(result: BillingResult, oneOffPurchases: List<Purchase>)
}

object Builtin {
    /** A purchase that is paid, and at [level] 1 also acknowledged; a pending one never counts. */
    @JvmStatic
    fun isValidPurchase(level: Int, purchase: Purchase): Boolean =
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED && (level < 1 || purchase.isAcknowledged)
}
