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
import com.dorderio.app.utilities.BillingServiceConnection
import com.android.billingclient.api.BillingClientStateListener
import com.dorderio.app.utilities.BuyIntentCallable
import com.dorderio.app.utilities.BuyIntentFallbackCallable
import com.dorderio.app.utilities.ConsumeCallable
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.dorderio.app.utilities.ConsumeTimeoutRunnable
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientImpl
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProxyBillingActivity
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.fragments.library.BillingAndPaletteMenuListener
import com.dorderio.core.base.runAfterDelay
import com.google.android.gms.internal.play_billing.zzb
import com.google.android.gms.internal.play_billing.zzu
import com.google.android.gms.internal.play_billing.zzz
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

        // onComplete is held only weakly. If nothing else references it, it can be collected
        // before the queries finish, and the result is then dropped.
        val callbackRef = WeakReference(onComplete)

        if (!oneOffSkuLoaded.element)
            billingClient?.querySkuDetailsAsync(
                SkuDetailsParams().apply {
                    a = "inapp"
                    // oneOffSkuIds is non-null here, because the flag is false only when the list
                    // was given and forceQuery is true. The list is copied into a new ArrayList.
                    b = ArrayList(oneOffSkuIds!!)
                },
                OneOffSkuDetailsCallback(
                    skuDetails, errorResult, oneOffSkuLoaded, subscriptionSkuLoaded,
                    oneOffPurchasesLoaded, subscriptionsLoaded, callbackRef, purchases
                )
            )

        if (!subscriptionSkuLoaded.element)
            billingClient?.querySkuDetailsAsync(
                SkuDetailsParams().apply {
                    a = "subs"
                    b = ArrayList(subscriptionSkuIds!!)
                },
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
                val params = AcknowledgePurchaseParams()
                params.a = token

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
            val result = BillingResult()
            result.a = BillingClient.BillingResponseCode.DEVELOPER_ERROR
            result.b = describeError(error)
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
                val params = ConsumeParams()
                params.a = token

                // Any BillingClient that is not a BillingClientImpl throws here and is reported as
                // DEVELOPER_ERROR.
                val clientImpl = client as BillingClientImpl
                if (!clientImpl.isReady) {
                    listener.onConsumeResponse(BillingResults.SERVICE_DISCONNECTED, params.a)
                } else if (clientImpl.m(
                        ConsumeCallable(clientImpl, params, listener), 30000L,
                        ConsumeTimeoutRunnable(listener, params, 0), clientImpl.h()
                    ) == null
                ) {
                    listener.onConsumeResponse(clientImpl.j(), params.a)
                }
            }
            null
        } catch (t: Throwable) {
            logException(6, t)
            t
        }
        if (error != null) {
            val result = BillingResult()
            result.a = BillingClient.BillingResponseCode.DEVELOPER_ERROR
            result.b = describeError(error)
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
            val firstPackageName = firstDetails.i()
            val packageCount = skuDetailsList.size
            for (i in 0 until packageCount) {
                val other = skuDetailsList[i]!!
                if (firstType != "play_pass_subs" && other.type != "play_pass_subs" && firstPackageName != other.i())
                    throw IllegalArgumentException("All SKUs must have the same package name.")
            }
        }

        val params = BillingFlowParams()
        // If any of a, b, d, e or h is set, the launch needs clientImpl.k in the checks below.
        params.a = !skuDetailsList[0]!!.i().isEmpty()
        params.b = obfuscatedAccountId
        params.d = null
        params.c = oldPurchaseToken
        params.e = 0
        params.g = ArrayList(skuDetailsList)
        params.h = false
        params.f = zzu.zzh()

        val clientImpl = client as BillingClientImpl
        if (!clientImpl.isReady) {
            clientImpl.i(BillingResults.SERVICE_DISCONNECTED)
            return
        }

        val skuList = ArrayList<SkuDetails>()
        skuList.addAll(params.g)
        val productDetailsList = params.f
        val skuDetails = zzz.zza(skuList, null) as SkuDetails
        val productDetailsParams = zzz.zza(productDetailsList, null)
        val sku = skuDetails.sku
        val skuType = skuDetails.type

        // Each unsupported capability is reported through clientImpl.i and stops the method before
        // a buy intent is requested.
        if (skuType == "subs" && !clientImpl.h_4) {
            zzb.zzn("BillingClient", "Current client doesn't support subscriptions.")
            clientImpl.i(BillingResults.SUBSCRIPTIONS_NOT_SUPPORTED)
            return
        }
        if ((params.h || params.b != null || params.d != null || params.e != 0 || params.a) && !clientImpl.k) {
            zzb.zzn("BillingClient", "Current client doesn't support extra params for buy intent.")
            clientImpl.i(BillingResults.EXTRA_PARAMS_NOT_SUPPORTED)
            return
        }
        if (skuList.size > 1 && !clientImpl.r) {
            zzb.zzn("BillingClient", "Current client doesn't support multi-item purchases.")
            clientImpl.i(BillingResults.MULTI_ITEM_NOT_SUPPORTED)
            return
        }
        if (!productDetailsList.isEmpty() && !clientImpl.s) {
            zzb.zzn("BillingClient", "Current client doesn't support purchases with ProductDetails.")
            clientImpl.i(BillingResults.PRODUCT_DETAILS_NOT_SUPPORTED)
            return
        }
        val alternativeBilling = clientImpl.u
        if (alternativeBilling && !clientImpl.k) {
            zzb.zzn("BillingClient", "Current client doesn't support alternative billing.")
            clientImpl.i(BillingResults.ALTERNATIVE_BILLING_NOT_SUPPORTED)
            return
        }

        val future: Future<*>?
        if (clientImpl.k) {
            val bundle = zzb.zzf(params, clientImpl.m, clientImpl.t, alternativeBilling, clientImpl.b)
            if (!skuList.isEmpty()) {
                val skuDetailsTokens = ArrayList<String>()
                val offerIdTokens = ArrayList<String>()
                val offerIds = ArrayList<String>()
                val offerTypes = ArrayList<Int>()
                val serializedDocIds = ArrayList<String>()
                var hasOfferIdToken = false
                var hasOfferId = false
                var hasOfferType = false
                var hasSerializedDocId = false
                for (item in skuList) {
                    // optString returns an empty string and optInt returns 0 for a missing key, so
                    // absent fields do not fail. Every list gets one entry per item, even an empty
                    // one, so positions stay aligned with skuList. A list goes into the bundle
                    // only when at least one item had a value.
                    if (!item.b.optString("skuDetailsToken").isEmpty())
                        skuDetailsTokens.add(item.b.optString("skuDetailsToken"))
                    var offerIdToken = item.b.optString("offerIdToken")
                    if (offerIdToken.isEmpty())
                        // The offer token falls back to the snake_case key when the camelCase one
                        // is empty.
                        offerIdToken = item.b.optString("offer_id_token")
                    val offerId = item.b.optString("offer_id")
                    val offerType = item.b.optInt("offer_type")
                    val serializedDocId = item.b.optString("serializedDocid")
                    offerIdTokens.add(offerIdToken)
                    hasOfferIdToken = hasOfferIdToken or !TextUtils.isEmpty(offerIdToken)
                    offerIds.add(offerId)
                    hasOfferId = hasOfferId or !TextUtils.isEmpty(offerId)
                    offerTypes.add(offerType)
                    hasOfferType = hasOfferType or (offerType != 0)
                    hasSerializedDocId = hasSerializedDocId or !TextUtils.isEmpty(serializedDocId)
                    serializedDocIds.add(serializedDocId)
                }
                if (!skuDetailsTokens.isEmpty())
                    bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens)
                if (hasOfferIdToken)
                    bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens)
                if (hasOfferId)
                    bundle.putStringArrayList("SKU_OFFER_ID_LIST", offerIds)
                if (hasOfferType)
                    bundle.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes)
                if (hasSerializedDocId)
                    bundle.putStringArrayList("SKU_SERIALIZED_DOCID_LIST", serializedDocIds)
                // The first SKU is sent as sku and the rest as additionalSkus. For example, three
                // items give two additional entries.
                if (skuList.size > 1) {
                    val additionalSkus = ArrayList<String>(skuList.size - 1)
                    val additionalSkuTypes = ArrayList<String>(skuList.size - 1)
                    for (i in 1 until skuList.size) {
                        additionalSkus.add(skuList[i].sku)
                        additionalSkuTypes.add(skuList[i].type)
                    }
                    bundle.putStringArrayList("additionalSkus", additionalSkus)
                    bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes)
                }
            } else {
                val additionalSkus = ArrayList<String>(productDetailsList.size - 1)
                val additionalSkuTypes = ArrayList<String>(productDetailsList.size - 1)
                val skuDetailsTokens = ArrayList<String>()
                val offerIdTokens = ArrayList<String>()
                if (productDetailsList.size > 0)
                    throw NullPointerException()
                bundle.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens)
                if (!skuDetailsTokens.isEmpty())
                    bundle.putStringArrayList("skuDetailsTokens", skuDetailsTokens)
                if (!additionalSkus.isEmpty()) {
                    bundle.putStringArrayList("additionalSkus", additionalSkus)
                    bundle.putStringArrayList("additionalSkuTypes", additionalSkuTypes)
                }
            }
            // Offer ID tokens require clientImpl.p. Otherwise the flow stops with
            // OFFER_ID_TOKEN_NOT_SUPPORTED.
            if (bundle.containsKey("SKU_OFFER_ID_TOKEN_LIST") && !clientImpl.p) {
                clientImpl.i(BillingResults.OFFER_ID_TOKEN_NOT_SUPPORTED)
                return
            }
            val hasSkuPackageName: Boolean
            if (!TextUtils.isEmpty(skuDetails.i())) {
                bundle.putString("skuPackageName", skuDetails.i())
                hasSkuPackageName = true
            } else {
                if (productDetailsParams != null)
                    throw NullPointerException()
                hasSkuPackageName = false
            }
            if (!TextUtils.isEmpty(null))
                bundle.putString("accountName", null)
            // A PROXY_PACKAGE extra on the caller's intent is forwarded together with that
            // package's version name. If the package cannot be found, "package not found" is
            // recorded instead of failing.
            val activityIntent = activity.intent
            if (activityIntent == null) {
                zzb.zzn("BillingClient", "Activity's intent is null.")
            } else if (!TextUtils.isEmpty(activityIntent.getStringExtra("PROXY_PACKAGE"))) {
                val proxyPackage = activityIntent.getStringExtra("PROXY_PACKAGE")
                bundle.putString("proxyPackage", proxyPackage)
                try {
                    bundle.putString(
                        "proxyPackageVersion",
                        clientImpl.e.packageManager.getPackageInfo(proxyPackage!!, 0).versionName
                    )
                } catch (e: PackageManager.NameNotFoundException) {
                    bundle.putString("proxyPackageVersion", "package not found")
                }
            }
            // The first matching condition wins, checked from the highest version down.
            val apiVersion = if (clientImpl.s && !productDetailsList.isEmpty()) 17
            else if (clientImpl.q && hasSkuPackageName) 15
            else if (clientImpl.m) 9
            else if (params.h) 7 else 6
            // The same 5000 ms bound is used for the wait below.
            future = clientImpl.m(BuyIntentCallable(clientImpl, apiVersion, sku, skuType, params, bundle), 5000L, null, clientImpl.c)
        } else {
            future = clientImpl.m(BuyIntentFallbackCallable(clientImpl, sku, skuType, 1), 5000L, null, clientImpl.c)
        }

        // TimeoutException and CancellationException must stay before the general Exception catch,
        // or they would be reported as SERVICE_DISCONNECTED instead of SERVICE_TIMEOUT. None of
        // these failures reach the caller as an exception; each is reported through clientImpl.i.
        try {
            val bundle = future!!.get(5000L, TimeUnit.MILLISECONDS) as Bundle?
            val responseCode = zzb.zzb(bundle, "BillingClient")
            val debugMessage = zzb.zzj(bundle, "BillingClient")
            // For a non-zero response, the bundle's code and debug message are reported and no
            // activity is started.
            if (responseCode != 0) {
                zzb.zzn("BillingClient", "Unable to buy item, Error response code: $responseCode")
                val result = BillingResult()
                result.a = responseCode
                result.b = debugMessage
                clientImpl.i(result)
                return
            }
            val intent = Intent(activity, ProxyBillingActivity::class.java)
            // The pending buy intent is handed to ProxyBillingActivity, which is started from the
            // caller's activity.
            intent.putExtra("BUY_INTENT", bundle!!.getParcelable<PendingIntent>("BUY_INTENT"))
            activity.startActivity(intent)
        } catch (e: TimeoutException) {
            zzb.zzo("BillingClient", "Time out while launching billing flow. Try to reconnect", e)
            clientImpl.i(BillingResults.SERVICE_TIMEOUT)
            return
        } catch (e: CancellationException) {
            zzb.zzo("BillingClient", "Time out while launching billing flow. Try to reconnect", e)
            clientImpl.i(BillingResults.SERVICE_TIMEOUT)
            return
        } catch (e: Exception) {
            zzb.zzo("BillingClient", "Exception while launching billing flow. Try to reconnect", e)
            clientImpl.i(BillingResults.SERVICE_DISCONNECTED)
            return
        }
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
        if (currentClient == null || (currentClient as BillingClientImpl).a == 3)
            billingClient = BillingClientImpl(true, context, purchasesUpdatedListener)

        // State 1: already connecting
        if ((billingClient as BillingClientImpl?)?.a == 1) return

        (billingClient as BillingClientImpl?)?.let { client ->
            if (client.isReady) {
                // An already connected client gets OK at once, delivered through
                // onBillingSetupFinished.
                zzb.zzm("BillingClient", "Service connection is valid. No need to re-initialize.")
                onBillingSetupFinished(BillingResults.OK)
            } else if (client.a == 1) {
                zzb.zzn("BillingClient", "Client is already in the process of connecting to billing service.")
                onBillingSetupFinished(BillingResults.IN_PROGRESS)
            } else if (client.a == 3) {
                zzb.zzn("BillingClient", "Client was already closed and can't be reused. Please create another instance.")
                onBillingSetupFinished(BillingResults.SERVICE_DISCONNECTED)
            } else {
                // The client is marked as connecting before binding, so a repeated startConnection
                // returns early instead of binding twice.
                client.a = 1

                val broadcastManager = client.d
                val receiver = broadcastManager.b
                val receiverContext = broadcastManager.a
                val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
                // The flag keeps the purchases-updated receiver from being registered twice on the
                // same client.
                if (!receiver.b) {
                    receiverContext.registerReceiver(receiver.c.b, filter)
                    receiver.b = true
                }

                zzb.zzm("BillingClient", "Starting in-app billing setup.")
                // The connection is built with this helper as its listener, so the bind result
                // comes back through onBillingSetupFinished.
                client.g = BillingServiceConnection(client, this)

                val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                intent.setPackage("com.android.vending")
                val verifyIntentOutcome =
                    client.e.packageManager.queryIntentServices(intent, 0)
                // Only the first resolved service is used, and only when it belongs to
                // com.android.vending.
                if (verifyIntentOutcome != null && !verifyIntentOutcome.isEmpty()) {
                    val serviceInfo = verifyIntentOutcome[0].serviceInfo
                    if (serviceInfo != null) {
                        val packageName = serviceInfo.packageName
                        val className = serviceInfo.name
                        if ("com.android.vending" != packageName || className == null) {
                            zzb.zzn("BillingClient", "The device doesn't have valid Play Store.")
                        } else {
                            val component = ComponentName(packageName, className)
                            val serviceIntent = Intent(intent)
                            serviceIntent.component = component
                            serviceIntent.putExtra("playBillingLibraryVersion", client.b)

                            // The flag value 1 is Context.BIND_AUTO_CREATE. On success the method
                            // returns without calling the callback, because the result arrives
                            // later through the connection.
                            if (client.e.bindService(serviceIntent, client.g, 1)) {
                                zzb.zzm("BillingClient", "Service was bonded successfully.")
                                return
                            }

                            zzb.zzn("BillingClient", "Connection to Billing service is blocked.")
                        }
                    }
                }

                // Every failed path falls through to here. Resetting the state lets a later
                // startConnection reach the bind step again.
                client.a = 0
                zzb.zzm("BillingClient", "Billing service unavailable on device.")
                onBillingSetupFinished(BillingResults.BILLING_UNAVAILABLE)
            }
        }
    }
}
