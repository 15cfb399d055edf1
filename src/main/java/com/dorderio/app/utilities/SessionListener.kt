/*
 * Listens to app-wide activity events to drive session tracking, Play Store purchase checks and
 * limited-offer prompts. onSessionStart starts the tracked session and, for signed-in users,
 * connects to billing, shows transactional in-app messages and queries the inventory.
 * checkInventory then looks for a cancelled subscription before calling checkAccountHold, which
 * restores account-hold purchases, detects expired ones or validates pending purchases. Each
 * branch ends the shared BillingHelper connection once its last callback finishes. Order ids that
 * were seen, cancelled, on hold, foreign or invalid are kept as string sets in user and app
 * preferences and read again on later sessions.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.InAppMessageParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.Screen
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.activity.DowngradeActivity
import com.dorderio.app.activity.main.EditorActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.LimitedOffer
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.syncSession
import com.dorderio.core.base.Config
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.hasValue
import com.google.gson.reflect.TypeToken
import com.dorderio.core.base.AppState
import com.dorderio.app.utilities.prefs
import app.display.readBoolean
import app.display.readInt
import app.display.readLong
import app.display.readStringSet
import app.display.removeKey
import com.dorderio.app.utilities.screenKey
import app.display.writeString
import app.display.writeStringSet
import com.dorderio.core.activity.ErrorActivity
import com.dorderio.core.base.Offer
import app.core.logDebug
import app.core.logException
import app.core.reportException
import com.dorderio.app.model.ImportStatus
import app.callbacks2.Analytics
import app.ui2.DatedItemComparator
import app.callbacks2.AppConfig
import app.callbacks2.SessionTracker
import java.lang.ref.WeakReference
import java.util.UUID
import kotlin.jvm.internal.Ref
import com.dorderio.core.util.appContext
import org.jetbrains.anko.startActivity

/**
 * Registered as Config.ActivityEvents, so its methods are called by the app's activity lifecycle
 * tracking, not by screens directly.
 */
class SessionListener : Config.ActivityEvents {

    companion object {
        /** Ends the billing connection of [iab] once every purchase that [waiting] counts has been handled. */
        @JvmStatic
        fun releaseWaiting(waiting: Ref.IntRef, iab: BillingHelper) = synchronized(waiting) {
            // The counter is decremented under a lock on the Ref itself, so concurrent billing
            // callbacks cannot both see the same value; only the call that reaches exactly zero
            // ends the connection.
            if (--waiting.element == 0) iab.endConnection()
        }
    }

    /** Premium ended on the Play Store: the roles are read again, so paid features lock. */
    private fun onPremiumCancelled() = updateUserRoles(appContext)

    /**
     * Null whenever the user is signed out, even if the key is still stored, so no account-hold
     * dialog appears for a signed-out user.
     */
    val pendingAccountHoldProduct: String?
        get() = if (isSignedIn()) userPrefs().getString("prefsKeyPendingAccountHoldProduct", null) else null

    /**
     * Returns null when the checks were started without error and the thrown error otherwise,
     * after logging it; asynchronous callback failures are not reported through this value.
     */
    fun checkAccountHold(
        iab: BillingHelper,
        productDetails: List<SkuDetails>,
        purchases: List<Purchase>,
        subscriptions: List<Purchase>,
        accountHoldOrderIds: Set<String>,
        cancelledOrderIds: Set<String>,
        restoredPurchaseToken: String?,
        userPrefs: SharedPreferences,
        activity: Activity
    ): Throwable? = try {
        // Union of every order id already recorded anywhere; it is used below to find an order
        // that has dropped out of the Play Store purchase list.
        val knownOrderIds = userPrefs.readStringSet("prefsKeyOrderIds") + accountHoldOrderIds + cancelledOrderIds +
                userPrefs.readStringSet("prefsKeyForeignOrderIds") + prefs().readStringSet("prefsKeyInvalidOrderIds")

        // A purchase counts as restored if its token came from the in-app message result, or if it
        // is an account-hold order that is now back in PURCHASED state.
        val restoredPurchase = purchases.firstOrNull {
            it.purchaseToken == restoredPurchaseToken
                    || it.orderId in accountHoldOrderIds && it.purchaseState == Purchase.PurchaseState.PURCHASED
        }

        // Zero when no expiration is stored, which the range check below treats as no
        // subscription.
        val subscriptionExpiration = userPrefs.readLong("prefsKeySubscriptionExpiration")

        // Three outcomes: restore a purchase, react to an expired subscription, or (null) fall
        // through to validating pending purchases.
        val handled = if (restoredPurchase != null) {
            val details = productDetails.firstOrNull { details -> restoredPurchase.skus.any { it == details.sku } }
            restoredPurchase.processGooglePayment(activity, details, true) { response ->
                iab.endConnection()
                val status = response.status
                // Any status below 300 counts as accepted by the backend; the roles are then
                // refreshed so the restored level applies.
                if (status < 300) {
                    activity.updateUserRoles {
                        // The backend grants the pro level for a SKU containing ".pro.", plus for any other.
                        Analytics.logSimpleEvent("Account hold restored")
                    }
                } else if (status == 400) {
                    // A 400 marks the order invalid, and the app-wide set keeps it across users
                    // and sessions.
                    prefs().writeStringSet(
                        "prefsKeyInvalidOrderIds",
                        prefs().readStringSet("prefsKeyInvalidOrderIds") + restoredPurchase.orderId
                    )
                }
            }
            // Unit marks the case as handled so the pending-purchase pass below is skipped.
            Unit
        } else if (0L < subscriptionExpiration && subscriptionExpiration < System.currentTimeMillis()) {
            // An expired subscription whose order is no longer among the purchases was cancelled on the Play Store
            val cancelledOrderId = knownOrderIds.firstOrNull { orderId -> purchases.none { it.orderId == orderId } }
            if (cancelledOrderId != null) {
                iab.endConnection()
                Analytics.logEvent("Premium cancelled on Play Store", mapOf("possible_account_hold" to "y"))
                userPrefs.writeStringSet("prefsKeyCancelledOrderIds", cancelledOrderIds + cancelledOrderId)
                userPrefs.writeStringSet("prefsKeyAccountHoldOrderIds", accountHoldOrderIds - cancelledOrderId)
                // The downgrade screen opens only when the cancellation did not start inside the
                // app.
                if (!userPrefs.readBoolean("prefsKeyCancelledInApp")) {
                    activity.startActivity<DowngradeActivity>("argFromInApp" to false)
                    Unit
                } else null
            } else null
        } else null

        if (handled == null) {
            // Keeps purchased items that are either not subscriptions or subscriptions still
            // unacknowledged; as a sequence, the filter runs again for count() and again for the
            // loop.
            val pendingPurchases = purchases.asSequence().filter {
                it.purchaseState == Purchase.PurchaseState.PURCHASED && (it !in subscriptions || !it.isAcknowledged)
            }
            // One more than the number of pending purchases; the extra count is released
            // immediately below, so with no pending purchases the connection ends at once, and
            // with two it ends after both callbacks finish (3 → 2 → 1 → 0).
            var waiting = pendingPurchases.count() + 1

            // Ends the billing connection once every pending purchase has been handled
            fun doneWaiting() {
                synchronized(waiting) {
                    if (--waiting == 0) iab.endConnection()
                }
            }

            // Releases the extra count taken above.
            doneWaiting()

            for (purchase in pendingPurchases) {
                // Anything not marked ".lifetime." and not starting with "credits" is treated as a
                // subscription, e.g. a SKU "credits.100" is a credit pack, not a subscription.
                val isSubscription = purchase in subscriptions || purchase.skus.none {
                    it.contains(".lifetime.") || it.startsWith("credits.1.1".substringBefore('.'))
                }
                // Baseline credit read before validation; a credit pack is only consumed if the
                // balance fetched afterwards is higher.
                val originalCredit = if (isSubscription) 0 else prefs().readInt("prefsKeyCredit")
                // Details are matched on the raw SKU here, unlike checkInventory which strips the
                // flavor extension first.
                val details = productDetails.firstOrNull { details -> purchase.skus.any { it == details.sku } }

                purchase.processGooglePayment(activity, details, isSubscription) { response ->
                    if (response.status < 300) {
                        logDebug("IAB purchase of ${purchase.skus.joinToString()} validation successful from session start")
                    }

                    // Subscriptions are acknowledged and lifetime purchases consumed, both only
                    // after the roles were refreshed, and each releases one count when done.
                    if ((isSubscription || purchase.skus.any { it.contains(".lifetime.") }) && response.status < 300) {
                        activity.updateUserRoles {
                            if (isSubscription) iab.acknowledgePurchase(purchase) { doneWaiting() }
                            else iab.consumePurchase(purchase) { _, _ -> doneWaiting() }
                        }
                        // Leaves the callback so the credit-pack handling below does not run for
                        // these purchases.
                        return@processGooglePayment
                    }

                    val status = response.status
                    if (status < 300) {
                        // Credit packs are consumed only when the server balance actually rose;
                        // otherwise the purchase stays unconsumed and, if a balance was fetched,
                        // the mismatch is reported.
                        fetchCredit(activity) { credit: Int? ->
                            if (credit != null && credit > originalCredit) {
                                iab.consumePurchase(purchase) { _, _ -> doneWaiting() }
                                activity.startActivity<CreditRewardActivity>()
                            } else {
                                if (credit != null) {
                                    reportException(
                                        Exception("No credit gained after buying credit pack, purchase was not consumed and will be auto refunded, WAS $originalCredit, IS $credit")
                                    )
                                }
                                doneWaiting()
                            }
                        }
                    } else if (status == 400) {
                        prefs().writeStringSet(
                            "prefsKeyInvalidOrderIds",
                            prefs().readStringSet("prefsKeyInvalidOrderIds") + purchase.orderId
                        )
                        doneWaiting()
                    } else if (!isSubscription && status == 409) {
                        iab.consumePurchase(purchase) { _, _ -> doneWaiting() }
                    } else {
                        // Every other status still releases the count so the connection can end.
                        doneWaiting()
                    }
                }
            }
        }

        null
    } catch (e: Throwable) {
        logException(6, e)
        e
    }

    /**
     * Runs after the inventory query; it needs the user flavor prefix to map store SKUs back to
     * configured subscription ids, and does nothing when the prefix is null.
     */
    private fun checkInventory(
        activity: Activity,
        purchases: List<Purchase>,
        productDetails: List<SkuDetails>,
        iab: BillingHelper,
        restoredPurchaseToken: String?
    ) {
        activity.getUserFlavor { prefix: String? ->
            if (prefix != null) {
                try {
                    // Skips all work if the activity was destroyed or no activity is started
                    // anymore, since dialogs and screens may be opened below.
                    if (!activity.isDestroyed && AppState.startedActivities != 0) {
                        val subscriptionIds = AppConfig.subscriptionIds()
                        // A purchase is a subscription if any of its SKUs, with the flavor
                        // extension removed, is one of the configured subscription ids.
                        val subscriptions = purchases.filter { purchase ->
                            purchase.skus.any { subscriptionIds.contains(removeExtension(it, prefix)) }
                        }
                        val userPrefs = userPrefs()
                        val accountHoldOrderIds = userPrefs.readStringSet("prefsKeyAccountHoldOrderIds").toMutableSet()
                        val cancelledOrderIds = userPrefs.readStringSet("prefsKeyCancelledOrderIds").toMutableSet()

                        // A cancelled purchase is a subscription-like item that no longer
                        // auto-renews and is not yet recorded as cancelled; only the first such
                        // purchase is handled per session.
                        val cancelledPurchase = purchases.firstOrNull { purchase ->
                            !purchase.isAutoRenewing && purchase.orderId !in cancelledOrderIds && (purchase in subscriptions
                                    || purchase.skus.none {
                                it.contains(".lifetime.") || it.startsWith("credits.1.1".substringBefore('.'))
                            })
                        }

                        if (cancelledPurchase != null) {
                            val details = productDetails.firstOrNull { details ->
                                cancelledPurchase.skus.any { removeExtension(it, prefix) == details.sku }
                            }
                            val isSubscription = cancelledPurchase in subscriptions || cancelledPurchase.skus.none {
                                it.contains(".lifetime.") || it.startsWith("credits.1.1".substringBefore('.'))
                            }

                            cancelledPurchase.processGooglePayment(activity, details, isSubscription) { response ->
                                if (!activity.isDestroyed && AppState.startedActivities > 0 && isSignedIn()) {
                                    val status = response.status
                                    // A 402 is handled like success, so it records the
                                    // cancellation instead of a failure.
                                    if (status >= 300 && status != 402) {
                                        // A 409 marks the order as belonging to another account,
                                        // and 400 as invalid, so both are later treated as known
                                        // ids.
                                        if (status == 409) {
                                            userPrefs.writeStringSet(
                                                "prefsKeyForeignOrderIds",
                                                userPrefs.readStringSet("prefsKeyForeignOrderIds") + cancelledPurchase.orderId
                                            )
                                        } else if (status == 400) {
                                            prefs().writeStringSet(
                                                "prefsKeyInvalidOrderIds",
                                                prefs().readStringSet("prefsKeyInvalidOrderIds") + cancelledPurchase.orderId
                                            )
                                        } else {
                                            reportException(
                                                Exception("processGooglePayment failed for ${cancelledPurchase.orderId}, status: ${response.status}")
                                            )
                                        }
                                    } else {
                                        Analytics.logEvent("Premium cancelled on Play Store", mapOf("possible_account_hold" to "n"))
                                        cancelledOrderIds.add(cancelledPurchase.orderId)
                                        accountHoldOrderIds.remove(cancelledPurchase.orderId)
                                        userPrefs.writeStringSet("prefsKeyCancelledOrderIds", cancelledOrderIds)
                                        userPrefs.writeStringSet("prefsKeyAccountHoldOrderIds", accountHoldOrderIds)
                                        if (cancelledOrderIds.isEmpty() && !userPrefs.readBoolean("prefsKeyCancelledInApp")) {
                                            onPremiumCancelled()
                                            activity.startActivity<DowngradeActivity>("argFromInApp" to false)
                                            return@processGooglePayment
                                        }
                                    }
                                    // The account-hold check runs with the updated id sets, so the
                                    // order just marked as cancelled is passed along with them.
                                    checkAccountHold(
                                        iab, productDetails, purchases, subscriptions, accountHoldOrderIds,
                                        cancelledOrderIds, restoredPurchaseToken, userPrefs, activity
                                    )
                                } else {
                                    iab.endConnection()
                                }
                            }
                        } else {
                            checkAccountHold(
                                iab, productDetails, purchases, subscriptions, accountHoldOrderIds,
                                cancelledOrderIds, restoredPurchaseToken, userPrefs, activity
                            )
                        }
                    }
                } catch (e: Throwable) {
                    logException(6, e)
                }
            }
        }
    }

    override fun onOffer(offer: Offer?, activity: Activity?) {
        // Limited offers are only shown while some activity is started, and forced past the usual
        // display rules.
        if (offer is LimitedOffer && AppState.startedActivities > 0) {
            activity.showLimitedOffer(offer, force = true)
        }
    }

    override fun onScreenEvent(name: String, activity: Activity?) {
        // A pending account-hold dialog takes priority over offers; the stored product is cleared
        // only when the dialog was actually shown.
        if (pendingAccountHoldProduct != null) {
            if (activity != null) {
                if (activity.showAccountHoldDialog(pendingAccountHoldProduct!!) != null) {
                    userPrefs().removeKey("prefsKeyPendingAccountHoldProduct")
                }
            }
        } else {
            val triggers = Dorderio.config?.optJSONObject("pricing")?.optJSONArray("limited_offer_triggers_android")
            // A trigger matches either the event name alone or "ActivityClass#name"; the second
            // form is skipped when the name equals the activity class name.
            if (triggers != null && (triggers.hasValue(name) || activity != null && name != activity.javaClass.name
                        && triggers.hasValue("${activity.javaClass.name}#$name"))) {
                activity.showLimitedOffer()
            }
        }
    }

    override fun onSessionStart(firstActivity: Activity, isFirstNewSession: Boolean) {
        FirestarterK.resetSession()

        val usingAnyFeature = isSignedIn()
        // Payment checks are skipped for company accounts and for start screens that handle
        // billing, errors or downgrades themselves.
        val checkSubscriptionPayments = usingAnyFeature
                && !hasCompanies
                && firstActivity !is DowngradeActivity
                && firstActivity !is LandingActivity
                && firstActivity !is Iab
                && firstActivity !is ErrorActivity
                && !skipsPaymentCheck(firstActivity)

        // Only the first new session creates a session id; resumed sessions skip this block.
        if (isFirstNewSession) {
            val tracker = SessionTracker.INSTANCE
            val applicationContext = firstActivity.applicationContext
            synchronized(tracker) {
                // A previous session that was never closed is ended first
                if (tracker.sessionStart > 0L) tracker.stopSession(applicationContext, false)
                val currentTimeMillis = System.currentTimeMillis()
                // Signed-in users get "userId-timestamp", so ids are ordered per user; others get
                // a random UUID.
                val sessionId = if (isSignedIn()) "$userId-$currentTimeMillis" else UUID.randomUUID().toString()
                synchronized(tracker) {
                    if (sessionId.isNotEmpty()) prefs().writeString("prefsKeySessionId", sessionId)
                    else prefs().removeKey("prefsKeySessionId")
                }
                tracker.sessionStart = currentTimeMillis
                updateSessionState(applicationContext)
                trackEvent("_session.start")
            }

            if (!Analytics.isTrackingDisabled()) {
                try {
                    Analytics.firebaseAnalytics?.logEvent("app_open", null)
                } catch (e: Throwable) {
                    reportException(Exception("Could not log app open", e))
                }
            }
        }

        // Runs for every session start, signed in or not.
        syncSession(firstActivity, "session resume")

        // Users who are neither signed in nor guests get no billing, import, offer or schedule
        // work.
        if (!isSignedIn() && !isGuest()) return

        if (pendingAccountHoldProduct != null) {
            if (firstActivity.showAccountHoldDialog(pendingAccountHoldProduct!!) != null) {
                userPrefs().removeKey("prefsKeyPendingAccountHoldProduct")
            }
        } else if (checkSubscriptionPayments) {
            try {
                logDebug("IAB checking subscription payments from activity ${firstActivity.javaClass.simpleName}")
                val iab = BillingHelper()
                // Billing callbacks may run after the activity is gone, so they hold it weakly and
                // end the connection if it was collected.
                val firstActivityRef = WeakReference(firstActivity)
                iab.startConnection(firstActivity, BillingScope) { connection: BillingResult ->
                    if (connection.responseCode != BillingClient.BillingResponseCode.OK) {
                        iab.endConnection()
                        if (checkSubscriptionPayments) updateUserRoles(firstActivityRef.get())
                    } else {
                        firstActivityRef.get()?.let { activity ->
                            val client = iab.billingClient
                            if (client != null) {
                                val params = InAppMessageParams.newBuilder()
                                    .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
                                    .build()
                                // The purchase token from a transactional in-app message, if any,
                                // is passed along as the restored purchase for checkAccountHold.
                                client.showInAppMessages(activity, params) { messageResult ->
                                    val restoredPurchaseToken: String? = messageResult.purchaseToken
                                    iab.queryInventory(forceQuery = false) { error: BillingResult?, productDetails: List<SkuDetails>?, purchases: List<Purchase>? ->
                                        if (error != null) {
                                            // An inventory error refreshes roles and closes the
                                            // connection; signing out meanwhile just closes it.
                                            if (checkSubscriptionPayments) updateUserRoles(firstActivityRef.get())
                                            iab.endConnection()
                                        } else if (isSignedIn()) {
                                            firstActivityRef.get()?.let {
                                                checkInventory(it, purchases.orEmpty(), productDetails.orEmpty(), iab, restoredPurchaseToken)
                                            }
                                        } else {
                                            iab.endConnection()
                                        }
                                    }
                                }
                            }
                        } ?: iab.endConnection()
                    }
                }
            } catch (e: Throwable) {
                logException(6, e)
            }
        } else if (hasCompanies) {
            fetchCompany(firstActivity) { }
        }

        val signedIn = isSignedIn()

        if (hasPdfImport()) {
            // An empty JSON object or an unparsable value both count as no import status.
            val importStatus = try {
                userPrefs().getString("prefsKeyPdfImportStatus", null)
                    ?.takeIf { it != "{}" }
                    ?.fromJson(object : TypeToken<ImportStatus>() {})
            } catch (e: Throwable) {
                logException(6, e)
                null
            }
            val isOrHasPendingDocumentImports = importStatus?.inProgress == true
            checkPdfImports(firstActivity, isOrHasPendingDocumentImports, null)
        }

        // User and credit refresh are skipped for company accounts and restricted regions.
        if (signedIn && !hasCompanies && !isRestrictedRegion(firstActivity)) {
            refreshUser(firstActivity)
            fetchCredit(firstActivity, null)
        }

        if (signedIn) {
            Event("cmdRegisterPushSubscription").post(0L)
        }

        LimitedOffer.showDelayed()

        // The editor screen is excluded so the offer does not interrupt editing.
        if (firstActivity !is EditorActivity) {
            firstActivity.showLimitedOffer()
        }

        if (signedIn) {
            // Scheduled posts are fetched only when not yet cached; results are sorted by date
            // when there is more than one, filtered to ScheduledPost, and the fetch time is stored
            // under the schedule screen key.
            if (Cache.scheduledPosts == null && canSchedule()) {
                fetchScheduledPosts(firstActivity, false) { onboarding: Set<*>? ->
                    if (onboarding != null) {
                        val socialSharing = onboarding.toMutableList()
                        if (socialSharing.size > 1) socialSharing.sortWith(DatedItemComparator<Any?>())
                        Cache.setScheduledPosts(socialSharing.filterIsInstance<app.model.ScheduledPost>().toMutableList())
                        Config.prefsStore?.putLong(screenKey(Screen.SCHEDULE), System.currentTimeMillis())
                    }
                }
            }
        }
    }

    override fun onSessionEnd(activity: Activity?, context: Context, isLastSession: Boolean) {
        // Stops the tracked session and queues events to cancel push registration and close the
        // session.
        SessionTracker.INSTANCE.stopSession(context, true)
        Event("cmdCancelPushRegistration").post(0L)
        Event("cmdSessionEnd").post(0L)
        // On the last session end, outside the editor, an offer is shown if the repeat count is
        // zero.
        if (isLastSession && activity !is EditorActivity && userPrefs().readInt("prefsKeyLimitedOfferRepeat") == 0) {
            activity.showLimitedOffer()
        }
    }
}
