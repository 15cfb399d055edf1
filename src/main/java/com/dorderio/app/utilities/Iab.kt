/*
 * Adds Google Play Billing purchasing to whichever Fragment or ToolbarActivity implements it, with
 * the host found by casting this. The usual path runs setup, which connects the billing helper
 * with this object as its listener, then loadInventory, which may resolve a flavor first, then
 * startPurchaseFlow. startPurchaseFlow stores the SKU under the "prefsKeyPendingOrderIds"
 * preference so that onPurchasesUpdated can match the returned purchases to the request and pass
 * them to onPurchased, a retry or an error dialog. purchasesToReplace is a queue of purchases to
 * replace, kept across recreation through saveState and readArguments. Each
 * showProgressAndLockOrientation or onResumeSetup call must later be matched by
 * dismissProgressAndUnlockOrientation, or the screen stays locked.
 */
package com.dorderio.app.utilities

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.dorderio.core.util.withArgs
import com.dorderio.app.utilities.hasState
import com.dorderio.app.utilities.succeeded
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.DialogScreen
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.getJson
import com.dorderio.core.util.inflate
import com.dorderio.core.util.lockOrientation
import com.dorderio.core.util.showAlertCompat
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toJsonWithType
import com.dorderio.core.util.toast
import com.dorderio.core.util.unlockOrientation
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.stripe.android.PaymentConfiguration
import app.callbacks2.AppConfig
import app.display.accentColor
import app.display.drawable
import app.display.formatted
import app.display.store
import app.display.string
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import app.core.isManagedFragmentAlive
import app.core.logDebug
import app.core.logException
import app.core.logInfo
import app.core.logThrowable
import app.core.obfuscate
import app.core.screenName
import app.core.setIdentifier
import app.display.tint
import app.core.toolbarActivity
import java.text.DecimalFormat
import java.util.regex.Pattern
import kotlin.math.roundToInt
import app.network.NetworkResult
import org.json.JSONObject
import app.callbacks2.Analytics

/**
 * Host helpers reach the UI through safe calls on the activity, fragment and screenFragment casts,
 * so on a host that is neither cast their UI work is skipped.
 */
interface Iab : PurchasesUpdatedListener {
    /**
     * Looks in the fragment's view first, then in the activity, and is null when neither has the
     * view; hideBillingButtonIfUnavailable hides it.
     */
    val paymentMethodView: View?
        get() = fragment?.view?.findViewById<View>(R.id.sPaymentMethod) ?: activity?.findViewById<View>(R.id.sPaymentMethod)

    val billingHelper: BillingHelper

    /**
     * Its head is the purchase passed to launchBillingFlow for replacement; onPurchasesUpdated
     * drops the head and relaunches on response codes 2, 5 or 6.
     */
    var purchasesToReplace: MutableList<Purchase>?

    var reason: String

    /**
     * Its analyticsName tags every checkout and purchase event logged here.
     */
    var paymentMethod: PaymentMethod

    /**
     * Uses the fragment's screenName when the host is a Fragment, otherwise the activity's class
     * simple name.
     */
    val logTag: String
        get() = "${(this as? Fragment)?.screenName ?: activity!!.javaClass.simpleName} IAB"

    /**
     * Set to true by onResumeSetup and to false by dismissProgressAndUnlockOrientation.
     */
    var progressVisible: Boolean

    /**
     * Null means not resolved yet; loadInventory fetches it for some users, and
     * showCardPaymentForm removes it from order ids.
     */
    var flavor: String?

    fun getSkuForFlavor(flavor: String): String

    fun setFlavorKey(key: String): String

    val activity: ToolbarActivity?
        get() = this as? ToolbarActivity ?: (this as? Fragment)?.toolbarActivity

    private val fragment: Fragment?
        get() = this as? Fragment

    private val screenFragment: ScreenFragment?
        get() = this as? ScreenFragment

    /**
     * Inventory results go to callback; on any failure onFailure runs and the progress is
     * dismissed, while on success the progress stays for the callback to handle.
     */
    fun loadInventory(
        oneOffSkus: List<String>?,
        subscriptionSkus: List<String>?,
        onFailure: ((BillingResult?) -> Unit)?,
        callback: (List<SkuDetails>, List<Purchase>) -> Unit
    ) {
        // Shows the progress and locks orientation before any async work; the recursive call after
        // a flavor is resolved runs this again.
        onResumeSetup()

        // After the flavor is stored, the recursive call takes the else branch because flavor is
        // no longer null.
        if (flavor == null && isPro() && !isCompanyAdmin()) {
            logDebug("$logTag checking user flavors")

            // Progress goes to the ScreenFragment when the host is one, otherwise to the activity.
            val screen = screenFragment
            if (screen != null)
                screen.showProgress(R.string.processing, R.string.loading)
            else
                activity?.showProgress(R.string.processing, R.string.loading)

            activity?.getUserFlavor { userFlavor ->
                if (userFlavor != null) {
                    flavor = userFlavor
                    loadInventory(oneOffSkus, subscriptionSkus, onFailure, callback)
                } else {
                    logInfo("$logTag failed to get flavors")
                    // Passes null because this failure has no BillingResult.
                    onFailure?.invoke(null)
                    dismissProgressAndUnlockOrientation()
                }
            }
        } else {
            logDebug("$logTag checking existing purchases")

            // A null result means success; null lists are turned into empty ones.
            billingHelper.queryInventory(oneOffSkus, subscriptionSkus) { result, productDetails, purchases ->
                if (result == null)
                    callback(productDetails.orEmpty(), purchases.orEmpty())
                else {
                    logInfo("$logTag failed to get inventory")
                    // Its Boolean result is ignored here; it only shows the dialog or toast that
                    // fits the code.
                    onPurchaseError(result, null, null)
                    onFailure?.invoke(result)
                    dismissProgressAndUnlockOrientation()
                }
            }
        }
    }

    fun dismissProgress()

    /**
     * Returns null once the launch has been requested, or the caught Throwable, so the caller
     * decides how to report it.
     */
    fun startPurchaseFlow(skuDetails: SkuDetails): Throwable? =
        try {
            logDebug("$logTag purchase start")
            // The logged price is the introductory price when positive, else the regular price, in
            // micros divided by 1E6, so 4990000 becomes 4.99.
            Analytics.logBeginCheckout(
                paymentMethod.analyticsName,
                skuDetails.sku,
                (if (skuDetails.introductoryPriceAmountMicros > 0L) skuDetails.introductoryPriceAmountMicros else skuDetails.priceAmountMicros) / 1E6,
                skuDetails.priceCurrencyCode,
                reason
            )

            showProgressAndLockOrientation()

            // The SKU is added to the pending list before the flow launches, so that
            // onPurchasesUpdated can link the result to this request.
            userPrefs().store("prefsKeyPendingOrderIds", pendingOrderIds() + skuDetails.sku)
            val helper = billingHelper
            // Nothing launches without a host activity; the head of purchasesToReplace, if any, is
            // the purchase to replace.
            activity?.let {
                helper.launchBillingFlow(it, skuDetails, purchasesToReplace?.firstOrNull())
            }
            null
        } catch (t: Throwable) {
            logThrowable(6, t)
            t
        }

    /**
     * Acts only when a pending SKU exists and a SKU can be named for the result; otherwise it only
     * dismisses the progress.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        val pendingPurchaseOrderIds = pendingOrderIds()
        val accountId = obfuscate(userId)
        // Drop purchases that were made by another account
        purchases?.removeAll {
            val purchaseAccountId = it.accountIdentifiers?.obfuscatedAccountId
            purchaseAccountId != null && purchaseAccountId != accountId
        }

        // Picks the first pending SKU that getSkuDetails knows, which need not be the SKU of the
        // matched purchase.
        val skuDetails: SkuDetails? = pendingPurchaseOrderIds.asSequence().mapNotNull { getSkuDetails(it) }.firstOrNull()
        // p is the first purchase sharing a SKU with the pending list for which hasState(2, ...)
        // is false.
        val p = purchases?.firstOrNull { it.skus.intersect(pendingPurchaseOrderIds).isNotEmpty() && !hasState(2, it) }
        // Prefers the purchase's own first SKU and falls back to the details' SKU.
        val purchaseSku = p?.skus?.firstOrNull() ?: skuDetails?.sku

        if (pendingPurchaseOrderIds.isNotEmpty() && purchaseSku != null) {
            showProgressAndLockOrientation()

            val code = billingResult.responseCode
            // Same price rule as in startPurchaseFlow.
            val price = skuDetails?.let { (if (it.introductoryPriceAmountMicros > 0L) it.introductoryPriceAmountMicros else it.priceAmountMicros) / 1E6 }
            val currency = skuDetails?.priceCurrencyCode

            // Clear the item from the pending items if the purchase was processed
            if (p != null && !hasState(2, p))
                // Reads the preference again and removes only this one SKU, so other pending SKUs
                // stay.
                userPrefs().store("prefsKeyPendingOrderIds", pendingOrderIds() - purchaseSku)

            // When only purchases with hasState(2, ...) match, the SKU stays pending for a later
            // update, and the user sees the pending alert.
            if (p == null && purchases?.any { it.skus.intersect(pendingPurchaseOrderIds).isNotEmpty() && hasState(2, it) } == true) {
                logDebug("$logTag purchase PENDING")
                dismissProgressAndUnlockOrientation()
                activity?.alertCompat(R.string.pending, R.string.payment) {
                    positiveButton(android.R.string.ok) {}
                }.showCompat()
                return
            }

            // Success needs both a succeeding result and a matched purchase; an OK result with no
            // match falls through to the error branches.
            if (billingResult.succeeded("$logTag purchase failed with result") && p != null) {
                logDebug("$logTag purchase successful")
                if (price != null && currency != null)
                    Analytics.logPurchase(true, paymentMethod.analyticsName, purchaseSku, price, currency, reason)

                onPurchased(p, skuDetails, true)
            } else {
                // With a replacement queue, onPurchaseError returns true only for code 5; its side
                // effects, such as the toast for -3, happen even when it returns false.
                if (purchasesToReplace?.isNotEmpty() == true && onPurchaseError(billingResult, skuDetails, p)) {
                    dismissProgressAndUnlockOrientation()
                } else {
                    // Example: with a queue of [A, B] and code 6, A is dropped and the flow
                    // relaunches to replace B; once the queue is empty it relaunches with no
                    // replacement. The progress stays shown and the SKU stays pending.
                    if (skuDetails != null && (code == 2 || code == 5 || code == 6) && purchasesToReplace?.isNotEmpty() == true) {
                        activity?.let {
                            purchasesToReplace?.removeFirst()
                            val helper = billingHelper
                            helper.launchBillingFlow(it, skuDetails, purchasesToReplace?.firstOrNull())
                        }
                        return
                    } else if (code == 7) {
                        logDebug("$logTag purchase already owned")

                        when {
                            p != null -> onPurchased(p, skuDetails, false)
                            purchasesToReplace?.isNotEmpty() == true -> {
                                activity?.manageSubscription(purchaseSku)
                                dismissProgressAndUnlockOrientation()
                            }
                            else -> onSetupDone { }
                        }
                    } else if (code == 3) {
                        if (price != null && currency != null)
                            Analytics.logPurchase(false, paymentMethod.analyticsName, purchaseSku, price, currency, reason)

                        // The progress is dismissed when the dialog closes, or at once if no
                        // dialog could be shown.
                        val dialog = activity?.alertCompat(R.string.google_sign_in_unavailable_description, R.string.terrible_failure) {
                            positiveButton(R.string.fix) {
                                activity?.fixPlayServices()
                            }
                            negativeButton(android.R.string.cancel) {}
                        }?.showCompat()
                        dialog?.setOnDismissListener {
                            dismissProgressAndUnlockOrientation()
                        }
                        if (dialog == null)
                            dismissProgressAndUnlockOrientation()
                    } else {
                        if (price != null && currency != null)
                            Analytics.logPurchase(false, paymentMethod.analyticsName, purchaseSku, price, currency, reason)

                        // Code 1 shows a cancellation toast, code 5 shows the contact dialog of
                        // onPurchaseError, and any other code shows the generic error.
                        if (code == 1)
                            activity?.toast(R.string.payment_cancelled)
                        else if (code == 5)
                            onPurchaseError(billingResult, skuDetails, p)
                        else
                            showError(activity)

                        dismissProgressAndUnlockOrientation()
                    }
                }
            }

            // Skips the final dismiss, because each branch above either dismisses the progress
            // itself or keeps it for onPurchased, a dialog or a relaunched flow.
            return
        }

        dismissProgressAndUnlockOrientation()
    }

    fun getSkuDetails(sku: String): SkuDetails?

    fun onPurchaseError(billingResult: BillingResult, productDetails: SkuDetails?, unverifiedPurchase: Purchase?): Boolean {
        val code = billingResult.responseCode
        var handled = false

        if (code == 5) {
            logException(Exception("$logTag purchase failed with $billingResult"))

            // Runs before the dialog so that the implementer can react to the failed validation.
            onValidationStarted()

            activity?.alertCompat(formatted(R.string.something_went_wrong_please_contact_s, string(R.string.premium_at_app_com))) {
                neutralPressed(formatted(R.string.contact_s, AppConfig.contactName())) {
                    logDebug("$logTag purchase failed, sending feedback")
                    // The host is finished first, then the feedback form opens with the billing
                    // result and, when known, the purchase JSON and order id.
                    activity?.finish()
                    activity?.showFeedbackFormAppendingData(Support.PURCHASE, screenshot = true) { json ->
                        json.put("reason", "payment_issue").put("response", billingResult.toString())
                        if (unverifiedPurchase != null)
                            json.put("purchase_json", unverifiedPurchase.originalJson).put("failed_google_order", unverifiedPurchase.orderId)
                    }
                }

                // The cancel-subscription button appears only when both a purchase and "subs"
                // details are known.
                if (unverifiedPurchase != null && productDetails?.type == "subs") {
                    negativeButton(R.string.cancel_subscription) {
                        activity?.manageSubscription(unverifiedPurchase.skus.firstOrNull() ?: productDetails.sku)
                    }
                }
            }.showAlertCompat(feedback.button.contact.key)

            handled = true
        } else if (code == -3)
            activity?.toast(R.string.please_check_your_connection)

        return handled
    }

    fun presentFeedback(sku: String) {
        // The event name includes the SKU, and the current reason goes in as a parameter.
        Analytics.logEvent("Present $sku", mapOf("reason" to reason))
    }

    /**
     * Returns null when there is no host and Unit otherwise, so callers can tell whether the form
     * was opened.
     */
    fun sendPurchaseFeedback(
        purchase: Purchase,
        reason: String,
        status: Int,
        result: Any?,
        unlockStatus: Int? = null,
        unlockResult: Any? = null
    ): Unit? {
        val host = activity ?: return null

        // A screenshot is attached when there is an HTTP result or an unlock status.
        host.showFeedbackFormAppendingData(
            Support.PURCHASE,
            screenshot = result != null || unlockStatus != null
        ) { json ->
            onFeedbackSent()

            json.put("reason", reason)
                .put("purchase_json", purchase.originalJson)
                .put("http_status", status)
                .put("failed_google_order", purchase.orderId)

            // A JSONObject result is nested as an object; anything else is stored as its string
            // form, or null.
            when (result) {
                is JSONObject -> json.put("http_result", result)
                else -> json.put("http_result", result?.toString())
            }

            if (unlockStatus != null) {
                json.put("roles_http_status", unlockStatus)

                when (unlockResult) {
                    is JSONObject -> json.put("roles_http_result", unlockResult.optJSONArray("roles") ?: unlockResult)
                    else -> json.put("roles_http_result", unlockResult?.toString())
                }
            }
        }

        return Unit
    }

    fun onFeedbackSent()

    /**
     * andDo runs at once when the helper is ready, after a successful connection otherwise, and
     * never when the connection fails or is interrupted.
     */
    fun setup(andDo: (() -> Unit)?) {
        if (billingHelper.isReady()) {
            logDebug("$logTag setup already done")
            andDo?.invoke()
        } else if (fragment?.isManagedFragmentAlive() != false && activity?.isFinishing != true) {
            logDebug("$logTag setup start")

            val error = try {
                val helper = billingHelper
                // Without a host activity, setup returns without connecting or dismissing
                // anything.
                val host = activity ?: return
                helper.startConnection(host, this) {
                    // The connection is ended here when either condition holds.
                    if (fragment?.isManagedFragmentAlive() == false || activity?.isFinishing == true) {
                        logDebug("$logTag setup interrupted due to activity finished")
                        billingHelper.endConnection()
                        return@startConnection
                    }

                    // On failure, code 3 also shows the dialog offering to fix Play Services;
                    // every failure dismisses the progress.
                    if (it.succeeded("$logTag setup failed")) {
                        onSetupDone(andDo)
                    } else {
                        if (it.responseCode == 3) {
                            activity?.alertCompat(R.string.google_sign_in_unavailable_description, R.string.terrible_failure) {
                                positiveButton(R.string.fix) {
                                    activity?.fixPlayServices()
                                }
                                negativeButton(android.R.string.cancel) {}
                            }.showCompat()
                        }

                        dismissProgress()
                    }
                }
                null
            } catch (t: Throwable) {
                logThrowable(6, t)
                t
            }

            // Covers a connection attempt that threw before any callback could dismiss the
            // progress.
            if (error != null)
                dismissProgress()
        }
    }

    fun onSetupDone(andDo: (() -> Unit)?)

    fun showProgressAndLockOrientation() {
        logDebug("$logTag showProgressAndLockOrientation")
        val screen = screenFragment
        // shownByFragment is true only when the ScreenFragment has a progressDialog after
        // showProgress, because the let returns the result of the safe call; otherwise the
        // activity shows its own progress as well.
        val shownByFragment = screen?.let {
            it.showProgress(R.string.checking_for_existing_purchases, R.string.loading)
            // The dialog can't be cancelled, so the user can't dismiss it while a purchase is
            // running.
            it.progressDialog?.setCanceledOnTouchOutside(false)
            it.progressDialog?.setCancelable(false)
        } != null

        if (!shownByFragment)
            activity?.let {
                it.showProgress(R.string.checking_for_existing_purchases, R.string.loading)
                it.progressDialog?.setCanceledOnTouchOutside(false)
                it.progressDialog?.setCancelable(false)
            }

        activity?.lockOrientation()
    }

    /**
     * Resets the flag, hides the progress on the same target that showProgressAndLockOrientation
     * chose, then unlocks orientation.
     */
    fun dismissProgressAndUnlockOrientation() {
        logDebug("$logTag dismissProgressAndUnlockOrientation")
        progressVisible = false

        val screen = screenFragment
        if (screen != null)
            screen.hideProgress()
        else
            activity?.hideProgress()

        activity?.unlockOrientation()
    }

    fun onResumeSetup() {
        progressVisible = true

        val screen = screenFragment
        // A ScreenFragment not visible to the user only locks orientation; progressVisible still
        // records that progress is wanted.
        if (screen == null || screen.isVisibleToUser)
            showProgressAndLockOrientation()
        else
            activity?.lockOrientation()
    }

    /**
     * Always offers GOOGLE and CARD, in that order; getView reuses the dropdown layout, so the
     * closed spinner looks like a dropdown row.
     */
    class PaymentMethodAdapter(context: Context) : ArrayAdapter<PaymentMethod>(context, 0, arrayOf(PaymentMethod.GOOGLE, PaymentMethod.CARD)) {
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = getDropDownView(position, convertView, parent)

        override fun getDropDownView(position: Int, _v: View?, parent: ViewGroup): View {
            // Reuses the convertView when one is passed, and inflates a new row otherwise.
            val v = _v ?: parent.inflate(R.layout.item_payment_method)
            val paymentMethod = getItem(position)!!

            val ivIcon = v.findViewById<ImageView>(R.id.ivIcon)
            when (paymentMethod) {
                // Google icons are shown unchanged; other methods get their icon tinted with the
                // parent's accent color.
                PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> ivIcon.setImageResource(paymentMethod.iconId)
                else -> ivIcon.setImageDrawable(v.context?.let { it.drawable(paymentMethod.iconId).tint(parent.accentColor) })
            }

            return v
        }
    }

    /**
     * Returns true only when it hid the view; with a null billingClient both checks are false, so
     * nothing is hidden.
     */
    fun hideBillingButtonIfUnavailable(): Boolean {
        if (!isBillingCheckSkipped(activity))
            with(billingHelper) {
                if (billingClient?.isReady == false ||
                    billingClient?.isFeatureSupported("subscriptions")?.failed() == true
                ) {
                    paymentMethodView?.visibility = View.GONE
                    return true
                }
            }

        return false
    }

    fun onSkuDetailsLoaded(skuDetails: List<SkuDetails>)

    fun readArguments(savedInstanceState: Bundle?) {
        // Looks in the fragment arguments first, then the activity intent, and falls back to
        // "Unknown".
        reason = fragment?.arguments?.getString("argReason") ?: activity?.intent?.getStringExtra("argReason") ?: "Unknown"

        activity?.let {
            // The test Stripe key is used only when the build is neither release nor beta.
            PaymentConfiguration.init(
                it,
                string(if (!AppConfig.release && !AppConfig.beta) R.string.stripe_key_test else R.string.stripe_key_live)
            )
        }

        // Without saved state the queue is reset to null.
        purchasesToReplace = savedInstanceState?.getJson("PURCHASES_TO_REPLACE", object : TypeToken<MutableList<Purchase>>() {})
    }

    fun saveState(outState: Bundle) {
        if (purchasesToReplace != null)
            // The key is removed when the queue is null, so a reused bundle can't bring back an
            // old queue.
            outState.putString("PURCHASES_TO_REPLACE", purchasesToReplace!!.toJsonWithType(object : TypeToken<MutableList<Purchase>>() {}))
        else
            outState.remove("PURCHASES_TO_REPLACE")
    }

    fun onValidationStarted()

    fun showCardPaymentForm(orderId: String) {
        activity?.let {
            val screen = DialogScreen.CARD_PAYMENT.create()
            screen.withArgs("argReason" to reason)
            // Collapses ".flavor." to ".", so with flavor "x" the id "pack.x.10" becomes
            // "pack.10"; with a null or empty flavor the id is kept.
            screen.setIdentifier(if (flavor?.isNotEmpty() == true) orderId.replace(".$flavor.", ".") else orderId)
            it.showDialog(screen, false)
        }
    }

    /**
     * By default, retry runs onPurchased again with the same arguments.
     */
    fun showValidationError(
        purchase: Purchase,
        productDetails: SkuDetails?,
        justPurchased: Boolean = false,
        result: NetworkResult<*>,
        unlockResult: NetworkResult<*>? = null,
        retry: () -> Unit = { onPurchased(purchase, productDetails, justPurchased) }
    ) {
        onValidationStarted()

        // The dialog appears only when shouldShowFailure returns true; it is told whether either
        // the validation or the unlock call succeeded.
        if (shouldShowFailure(activity, result.success || unlockResult?.success == true, retry))
            activity?.alertCompat(formatted(R.string.something_went_wrong_please_contact_s, string(R.string.premium_at_app_com))) {
                positiveButton(R.string.retry) {
                    retry()
                }

                neutralPressed(formatted(R.string.contact_s, AppConfig.contactName())) {
                    logDebug("$logTag purchase failed, sending feedback")
                    sendPurchaseFeedback(
                        purchase,
                        "payment_issue",
                        result.status,
                        result.result,
                        unlockResult?.status,
                        unlockResult?.result
                    )
                }

                if (productDetails?.type == "subs") {
                    negativeButton(R.string.cancel_subscription) {
                        activity?.let {
                            it.manageSubscription(purchase.skus.firstOrNull() ?: productDetails.sku)
                        }
                    }
                }
            }.showCompat(
                if (this is SubscriptionIab) upgrade.button.retry.key else creditPacks.button.retry.key,
                neutralKey = feedback.button.contact.key
            )
    }

    /**
     * Below 300 the callback gets the response and the progress stays for it; 409 on a one-off
     * purchase consumes it and dismisses without calling back; any other status logs a failure
     * when unsuccessful, calls back and dismisses.
     */
    fun validatePurchase(
        purchase: Purchase,
        productDetails: SkuDetails?,
        isSubscription: Boolean,
        callback: (NetworkResult<out Any>) -> Unit
    ) {
        // Shows the progress and locks orientation until one of the branches below dismisses it or
        // the callback does.
        onResumeSetup()

        logDebug("$logTag validating purchase ${purchase.orderId}, state ${purchase.purchaseState}")

        purchase.processGooglePayment(activity, productDetails, isSubscription) { response ->
            when {
                response.status < 300 ->
                    callback(response)
                !isSubscription && response.status == 409 -> {
                    billingHelper.consumePurchase(purchase) { _, _ -> }
                    dismissProgressAndUnlockOrientation()
                }
                else -> {
                    if (!response.success)
                        logException(Exception("processGooglePayment failed for ${purchase.orderId}, purchase will be auto refunded: ${response.status} ${response.result}"))

                    callback(response)
                    dismissProgressAndUnlockOrientation()
                }
            }
        }
    }

    fun onPurchased(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean = false)

    /**
     * Keeps the span from the first digit run to the last, so separators inside stay:
     * "US$1,299.00" gives "1,299.00". Input with no digits is logged and returned unchanged.
     */
    fun stripCurrency(price: String): String {
        val matcher = Pattern.compile("\\d+").matcher(price)
        return if (matcher.find()) {
            val start = matcher.start()
            var end = matcher.end()
            while (matcher.find())
                end = matcher.end()
            price.substring(start, end)
        } else {
            logException(Exception("Currency could not be stripped for $price"))
            price
        }
    }

    companion object {
        val percentFormat: DecimalFormat = currencyFormat("")

        /**
         * Example: 7.99 against 9.99 gives (1 - 0.7998) * 100, which rounds to 20. When both
         * prices are zero the result is NaN and roundToInt throws.
         */
        fun percentOff(price: Double, originalPrice: Double): Int =
            ((1 - price / originalPrice) * 100).roundToInt()
    }
}
