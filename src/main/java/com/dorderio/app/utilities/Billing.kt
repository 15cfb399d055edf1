package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import app.core.openUrl
import app.display.stringSet
import app.dialogs.ServerUrls
import app.network.NetworkResult
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.showCompat
import com.dorderio.invitations.R
import com.google.android.gms.common.GoogleApiAvailability
import org.json.JSONArray
import org.json.JSONObject
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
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

interface PurchasesCallback : PurchasesResponseListener {
    fun onPurchasesResult(result: BillingResult, oneOffPurchases: List<Purchase>)

    override fun onQueryPurchasesResponse(result: BillingResult, purchases: MutableList<Purchase>) = onPurchasesResult(result, purchases)
}

object Builtin {
    /** A purchase that is paid, and at [level] 1 also acknowledged; a pending one never counts. */
    @JvmStatic
    fun isValidPurchase(level: Int, purchase: Purchase): Boolean =
        purchase.purchaseState == Purchase.PurchaseState.PURCHASED && (level < 1 || purchase.isAcknowledged)
}

// region Purchases

/** The Google Play orders of the user's subscriptions. */
fun getOrderIds(): Set<String> = currentUserPrefs.stringSet("prefsKeyOrderIds")

/** The products whose purchase flow was started and has not come back yet. */
fun pendingOrderIds(): Set<String> = currentUserPrefs.stringSet("prefsKeyPendingOrderIds")

/**
 * A request that failed for a lost connection only offers to [retry] it and returns false; any
 * other failure returns true, for the caller to explain it.
 */
fun shouldShowFailure(activity: Activity?, networkError: Boolean, retry: () -> Unit): Boolean {
    if (!networkError) return true
    activity?.alertCompat(R.string.please_check_your_connection) {
        positiveButton(R.string.retry) { retry() }
        negativeButton(android.R.string.cancel) {}
    }.showCompat()
    return false
}

/** With no screen to show the payment methods on, the check of Google Play billing is skipped. */
fun isBillingCheckSkipped(activity: Activity?): Boolean = activity == null

/**
 * Sends this purchase to the backend, which checks it with Google Play and grants what it bought;
 * [callback] gets the answer (a failure grants nothing).
 */
fun Purchase.processGooglePayment(context: Context?, productDetails: SkuDetails?, isSubscription: Boolean, callback: (NetworkResult<out Any>) -> Unit) {
    val body = JSONObject().put("purchase_token", purchaseToken).put("order_id", orderId).put("package_name", packageName)
        .put("product_id", skus.firstOrNull()).put("subscription", isSubscription)
    productDetails?.let { body.put("price_micros", it.priceAmountMicros).put("currency", it.priceCurrencyCode) }
    FirestarterK<Any>(context, "payment/gateway/google/process", jsonToRequestBody(body), ServerUrls.baseUrl,
        readBodyOnFailure = true, callback = callback)
}

/** Fetches the user's details, then hands on the flavour the user's products carry ("" for none), or null when that failed. */
fun Context.getUserFlavor(callback: (String?) -> Unit) = fetchUserDetails(callback = IabFlavorCallback(callback))

/** The flavour of the user's products ("" for none), as the user's details gave it. */
val iabFlavor: String get() = JSONArray(currentUserPrefs.getString("prefsKeyFlavors", null) ?: "[]").optString(0)

/** Opens Google Play's page of the subscription [sku], where the user manages or cancels it. */
fun Context.manageSubscription(sku: String) =
    openUrl("https://play.google.com/store/account/subscriptions?sku=$sku&package=$packageName")

/** Lets Google Play services ask the user to install or update them. */
fun Activity.fixPlayServices() {
    GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this)
}

/** Tells that Google Play holds the subscription [product] for a failed payment; null when no alert could be shown. */
fun Activity.showAccountHoldDialog(product: String): Unit? =
    alertCompat(R.string.account_hold_message, R.string.account_hold_title) {
        positiveButton(R.string.fix, AccountHoldSubscribeAction(this@showAccountHoldDialog, product))
        negativeButton(android.R.string.cancel, AccountHoldIgnoreAction)
    }.showCompat()?.let { }

/**
 * Refreshes the user's details, then runs [onUnlocked] when [isUnlocked] holds, or hands the
 * answer of the refresh to [onFailure].
 */
fun unlockIfPurchased(activity: Activity?, isUnlocked: () -> Any, onFailure: (NetworkResult<Any>) -> Unit, onUnlocked: () -> Unit) {
    activity?.fetchUserDetails(forceRefresh = true, onFailure = onFailure) { result, _ ->
        if (result.status < 300 && isUnlocked() == true) onUnlocked() else onFailure(result)
    }
}

/**
 * Fetches the card prices of the one-off products ({"code": price, ...}) into the cache;
 * [callback] gets whether it worked.
 */
fun fetchOneOffPricing(context: Context?, callback: (Boolean) -> Unit) {
    FirestarterK<JSONObject>(context, "business/marketplace/pricing", null, ServerUrls.INSTANCE.apiBaseUrl()) { result ->
        result.result?.let { prices -> prices.keys().forEach { key -> Cache.sizeScales[key] = prices.optDouble(key) } }
        callback(result.result != null)
    }
}

/** Tells the open screens that the user's plan was unlocked. */
fun onProUnlocked(@Suppress("UNUSED_PARAMETER") context: Context?) = Event("cmdNotifyProUnlocked").post()

// endregion
