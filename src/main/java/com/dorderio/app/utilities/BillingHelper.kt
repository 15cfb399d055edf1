package com.dorderio.app.utilities

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.dorderio.app.utilities.BillingResults
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.StandInBillingClient
import com.dorderio.app.fragments.library.BillingAndPaletteMenuListener
import com.dorderio.core.base.runAfterDelay
import com.dorderio.app.utilities.isSupported
import app.callbacks2.OneOffSkuDetailsCallback
import app.callbacks2.PurchaseFilterCallback
import app.callbacks2.SubscriptionSkuDetailsCallback
import app.display.defaultPreferences
import app.display.stringSet
import app.core.describeError
import app.core.logException
import app.core.md5
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref

class BillingHelper : BillingClientStateListener {

    var setupCallback: ((BillingResult) -> Unit)? = null

    var billingClient: BillingClient? = null

    companion object {
        // region helpers for query*Inventory*

        /** Reports the collected results once all four queries have finished. */
        @JvmStatic
        fun checkCompletion(
            oneOffSkuLoaded: Ref.BooleanRef,
            subscriptionSkuLoaded: Ref.BooleanRef,
            oneOffPurchasesLoaded: Ref.BooleanRef,
            subscriptionsLoaded: Ref.BooleanRef,
            callbackRef: WeakReference<((result: BillingResult?, skus: List<SkuDetails>?, existingSubscriptions: List<Purchase>?) -> Unit)?>,
            errorResult: Ref.ObjectRef<BillingResult>,
            skuDetails: List<SkuDetails>,
            purchases: List<Purchase>
        ) {
            // The report goes out only when all four flags are true.
            if (oneOffSkuLoaded.element && subscriptionSkuLoaded.element && oneOffPurchasesLoaded.element && subscriptionsLoaded.element) {
                // The callback is invoked later through runAfterDelay rather than inline. If the
                // weak reference has been cleared, nothing is called.
                runAfterDelay {
                    callbackRef.get()?.invoke(errorResult.element, skuDetails, purchases)
                }
            }
        }

        // endregion
    }

    /**
     * Queries SKU details and existing purchases and passes them to [onComplete] once every
     * query has finished.
     *
     * @param forceQuery If `false`, SKU details are not queried.
     * @param includeInvalidOrderIds If `true`, the invalid order IDs stored in the default
     * preferences are passed on together with the foreign order IDs.
     */
    fun queryInventory(
        oneOffSkuIds: List<String>? = null,
        subscriptionSkuIds: List<String>? = null,
        forceQuery: Boolean = true,
        includeInvalidOrderIds: Boolean = true,
        onComplete: ((
            result: BillingResult?,
            skus: List<SkuDetails>?,
            existingSubscriptions: List<Purchase>?
        ) -> Unit)?
    ) {
        // A SKU query that will not run is marked finished up front, so checkCompletion never
        // waits for it.
        val oneOffSkuLoaded = Ref.BooleanRef().apply { element =
            oneOffSkuIds == null || !forceQuery
        }

        val subscriptionSkuLoaded = Ref.BooleanRef().apply { element =
            subscriptionSkuIds == null || !forceQuery
        }

        // Both purchase queries run whenever a client exists, so these start false. With a null
        // billingClient nothing runs and onComplete is never called.
        val oneOffPurchasesLoaded = Ref.BooleanRef()
        val subscriptionsLoaded = Ref.BooleanRef()

        // One error slot and two result lists are shared by all four callbacks. Each callback also
        // gets every flag, so whichever finishes last can trigger the report.
        val errorResult = Ref.ObjectRef<BillingResult>()
        val skuDetails = arrayListOf<SkuDetails>()
        val purchases = arrayListOf<Purchase>()

        // onComplete is kept until the queries finish: nothing else references it, so a weak hold
        // dropped the result whenever memory was collected in between.
        val callbackRef = HeldReference(onComplete)

        if (!oneOffSkuLoaded.element)
            billingClient?.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().apply {
                    setType("inapp")
                    // oneOffSkuIds is non-null here, because the flag is false only when the list
                    // was given and forceQuery is true. The list is copied into a new ArrayList.
                    setSkusList(ArrayList(oneOffSkuIds!!))
                }.build(),
                OneOffSkuDetailsCallback(
                    skuDetails, errorResult, oneOffSkuLoaded, subscriptionSkuLoaded,
                    oneOffPurchasesLoaded, subscriptionsLoaded, callbackRef, purchases
                )
            )

        if (!subscriptionSkuLoaded.element)
            billingClient?.querySkuDetailsAsync(
                SkuDetailsParams.newBuilder().apply {
                    setType("subs")
                    setSkusList(ArrayList(subscriptionSkuIds!!))
                }.build(),
                SubscriptionSkuDetailsCallback(
                    skuDetails, errorResult, subscriptionSkuLoaded, oneOffSkuLoaded,
                    oneOffPurchasesLoaded, subscriptionsLoaded, callbackRef, purchases
                )
            )

        // Foreign order IDs are always included. Invalid ones are added only when
        // includeInvalidOrderIds is true. Using union collapses IDs that appear in both sets.
        val invalidOrderIds = prefs.stringSet("prefsKeyForeignOrderIds") union
            (if (!includeInvalidOrderIds) emptySet() else defaultPreferences().stringSet("prefsKeyInvalidOrderIds"))

        billingClient?.queryPurchasesAsync(
            BillingClient.SkuType.INAPP,
            BillingAndPaletteMenuListener(
                purchases, errorResult, oneOffPurchasesLoaded, invalidOrderIds,
                oneOffSkuIds, oneOffSkuLoaded, subscriptionSkuLoaded, subscriptionsLoaded,
                callbackRef, skuDetails
            )
        )

        billingClient?.queryPurchasesAsync(
            BillingClient.SkuType.SUBS,
            PurchaseFilterCallback(
                purchases, errorResult, subscriptionsLoaded, invalidOrderIds, subscriptionSkuIds,
                oneOffSkuLoaded, subscriptionSkuLoaded, oneOffPurchasesLoaded,
                callbackRef, skuDetails
            )
        )
    }

    /**
     * Passes the setup result on to the pending setup callback, which is only used once.
     *
     * @see [com.android.billingclient.api.BillingClient.startConnection]
     */
    override fun onBillingSetupFinished(result: BillingResult) {
        // The callback is cleared before the deferred call, so it fires at most once per
        // startConnection, even if setup finishes again.
        setupCallback?.let { callback ->
            setupCallback = null

            runAfterDelay {
                callback(result)
            }
        }
    }

    override fun onBillingServiceDisconnected() {
        // The pending callback is dropped without being called, so a caller waiting on setup gets
        // no result.
        setupCallback = null
    }

    /**
     * Acknowledges [purchase]. Any error thrown on the way is logged and reported to [listener].
     *
     * @see [com.android.billingclient.api.BillingClient.acknowledgePurchase]
     */
    fun acknowledgePurchase(purchase: Purchase, listener: AcknowledgePurchaseResponseListener) {
        // The try expression yields null on success, or the thrown Throwable. A null billingClient
        // also yields null, so the listener is then never called.
        val error = try {
            val client = billingClient
            if (client != null) {
                val token = purchase.purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()

                client.acknowledgePurchase(params, listener)
            }
            null
        } catch (t: Throwable) {
            logException(6, t)
            t
        }
        // The listener is called outside the try, so an exception thrown by the listener itself is
        // not caught and reported a second time.
        if (error != null) {
            val result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                .setDebugMessage(describeError(error).orEmpty()).build()
            listener.onAcknowledgePurchaseResponse(result)
        }
    }


    /**
     * Consumes [purchase]. Any error thrown on the way is logged and reported to [listener].
     *
     * @see [com.android.billingclient.api.BillingClient.consumeAsync]
     */
    fun consumePurchase(purchase: Purchase, listener: ConsumeResponseListener) {
        val error = try {
            val client = billingClient
            if (client != null) {
                val token = purchase.purchaseToken ?: throw IllegalArgumentException("Purchase token must be set")
                val params = ConsumeParams.newBuilder().setPurchaseToken(token).build()

                client.consumeAsync(params, listener)
            }
            null
        } catch (t: Throwable) {
            logException(6, t)
            t
        }
        if (error != null) {
            val result = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.DEVELOPER_ERROR)
                .setDebugMessage(describeError(error).orEmpty()).build()
            // purchaseToken may be null here when the missing token was the error.
            listener.onConsumeResponse(result, purchase.purchaseToken)
        }
    }

    /**
     * Ends the connection to the billing service and drops the pending setup callback.
     *
     * @see [com.android.billingclient.api.BillingClient.endConnection]
     */
    fun endConnection() {
        // billingClient is cleared only if endConnection does not throw, but setupCallback is
        // cleared either way.
        try {
            billingClient?.endConnection()
            billingClient = null
        } catch (t: Throwable) {
            logException(6, t)
        }
        setupCallback = null
    }

    fun isReady() = billingClient?.isReady == true

    /**
     * Launches the purchase flow for [details]. When [purchase] is given and subscription updates
     * are supported, its token is passed on as the old purchase token.
     */
    fun launchBillingFlow(activity: Activity, details: SkuDetails, purchase: Purchase?) {
        // Without a client, nothing is reported to anyone.
        val client = billingClient ?: return
        val skuDetailsList = ArrayList<SkuDetails?>()
        skuDetailsList.add(details)
        // The account ID sent with the purchase is the MD5 of userId, never the raw ID.
        val obfuscatedAccountId = userId.md5
        var oldPurchaseToken: String? = null
        if (purchase != null) {
            // Preparations for upgrade
            val billingClient = billingClient
            // If subscription updates are not supported, oldPurchaseToken stays null.
            if (billingClient != null && billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE).isSupported) {
                oldPurchaseToken = purchase.purchaseToken
                if (TextUtils.isEmpty(oldPurchaseToken) && TextUtils.isEmpty(null))
                    throw IllegalArgumentException("Old SKU purchase token/id must be provided.")
            }
        }

        if (skuDetailsList.isEmpty())
            throw IllegalArgumentException("Details of the products must be provided.")
        if (skuDetailsList.contains(null))
            throw IllegalArgumentException("SKU cannot be null.")
        if (skuDetailsList.size > 1) {
            val firstDetails = skuDetailsList[0]!!
            val firstType = firstDetails.type
            val typeCount = skuDetailsList.size
            for (i in 0 until typeCount) {
                val other = skuDetailsList[i]!!
                if (firstType != "play_pass_subs" && other.type != "play_pass_subs" && firstType != other.type)
                    throw IllegalArgumentException("SKUs should have the same type.")
            }
        }

        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetailsList[0]!!).setObfuscatedAccountId(obfuscatedAccountId.orEmpty())
        oldPurchaseToken?.let {
            params.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldSkuPurchaseToken(it).build())
        }
        client.launchBillingFlow(activity, params.build())
    }

    /**
     * Starts up BillingClient setup process asynchronously. You will be notified through the
     * callback when the setup process is complete.
     *
     * @see [com.android.billingclient.api.BillingClient.startConnection]
     */
    fun startConnection(context: Context, purchasesUpdatedListener: PurchasesUpdatedListener, callback: (BillingResult) -> Unit) {
        // This replaces any earlier pending callback, and that earlier one is then never called.
        setupCallback = callback

        // Once this client is closed (state 3) it cannot be reused
        val currentClient = billingClient
        // An existing client keeps the listener it was built with. purchasesUpdatedListener is
        // used only when a new client is created.
        if (currentClient == null || currentClient.connectionState == BillingClient.ConnectionState.CLOSED)
            billingClient = StandInBillingClient(purchasesUpdatedListener)

        // State 1: already connecting
        if (billingClient?.connectionState == BillingClient.ConnectionState.CONNECTING) return

        // An already connected client answers OK; the result comes through onBillingSetupFinished.
        billingClient?.startConnection(this)
    }
}

/** A [WeakReference] that holds its referent strongly, for the callbacks that read it as a weak one. */
private class HeldReference<T>(private val referent: T) : WeakReference<T>(referent) {
    override fun get(): T = referent
}
