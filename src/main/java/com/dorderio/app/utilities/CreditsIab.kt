/*
 * Handles buying credit packs through Google Play billing or a card form, and reports any purchase
 * that does not add credit. The implementing activity or fragment supplies the product ids, the
 * payment method and the billing helpers from Iab. For a Google purchase, the receipt goes to
 * validateIabReceiptOnServer, which compares the credit before and after fetchCredit. It consumes
 * the purchase only when the credit has grown. Card payments report back through onEventMainThread
 * with the same before-and-after check. Whenever the user picks a different payment method, card
 * pricing is loaded into Cache.sizeScales before it is applied.
 */
package com.dorderio.app.utilities

import app.callbacks2.Analytics
import android.view.View
import android.widget.AdapterView
import androidx.fragment.app.Fragment
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.app.activity.CreditRewardActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.PaymentMethod
import com.dorderio.app.utilities.test.creditPacks
import com.dorderio.app.utilities.test.paymentMethods
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.alertCompat
import com.dorderio.core.util.resetOrientation
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import app.core.hostActivity
import app.core.logError
import app.core.logInfo
import org.jetbrains.anko.internals.AnkoInternals
import app.network.NetworkResult
import org.json.JSONObject
import app.display.defaultPreferences
import app.display.getInt
import app.display.getStringSet
import app.display.putStringSet

interface CreditsIab : Iab, AdapterView.OnItemSelectedListener {
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdNotifyPaymentSuccessful") {
            // Only events whose text is one of this screen's product ids are handled, so payment
            // events for other products are ignored.
            if (event.text in productIds) {
                // The stored credit is read before the refresh so the refreshed value can show
                // whether the pack was actually added.
                val originalCredit = defaultPreferences().getInt("prefsKeyCredit")

                fetchCredit(toolbarActivity) { credit ->
                    if (credit != null && credit > originalCredit) {
                        toolbarActivity?.let { activity ->
                            AnkoInternals.internalStartActivity(activity, CreditRewardActivity::class.java, arrayOf())
                        }
                        // There are three outcomes. If credit grew, the reward screen opens and
                        // the purchase is reported. If credit is unchanged, the error is logged
                        // and the purchase is reported only when the dialog is dismissed. If the
                        // fetch returned null, the purchase is reported with no check.
                        onProductPurchased(event.text)
                    } else if (credit != null) {
                        logError(Exception("No credit gained after buying credit pack"))
                        toolbarActivity?.showContactErrorDialog(
                            "payment_issue_missing_credits",
                            onDismiss = {
                                onProductPurchased(event.text)
                            },
                            onContactClick = {
                                toolbarActivity?.contactSupport(Support.PURCHASE, screenshot = true) { json ->
                                    onFeedbackSent()
                                    // The support payload carries the purchase JSON and HTTP
                                    // status from the event, so the failed request can be traced.
                                    json.put("reason", "payment_issue_missing_credits")
                                        .put("purchase_json", event.extra)
                                        .put("http_status", event.number)
                                    val data = event.data
                                    // A JSONObject result is nested as is, and any other value is
                                    // stored as its string form or null.
                                    if (data is JSONObject)
                                        json.put("http_result", data)
                                    else
                                        json.put("http_result", data?.toString())
                                }
                            }
                        )
                    } else
                        onProductPurchased(event.text)
                }
            }
        } else if (event.command == "cmdNotifyPaymentDismissed" && event.text in productIds)
            // A dismissed card payment only restores the orientation; nothing is reported as
            // purchased.
            toolbarActivity?.resetOrientation()
    }

    // Fallback prices apply when neither store details nor cached pricing are available
    fun getPrice(receiver: String, details: SkuDetails?, paymentMethod: PaymentMethod): Double {
        // Store details give the price in micros, so 4990000 becomes 4.99. Without details, the
        // flavor segment is removed first, so "credits.x.1.1" with flavor "x" matches
        // "credits.1.1" and falls back to 4.99.
        if (paymentMethod == PaymentMethod.GOOGLE)
            return details?.run { priceAmountMicros / 1000000.0 } ?: when (
                if (flavor != null) receiver.replace(".$flavor.", ".") else receiver
            ) {
                "credits.1.1" -> 4.99
                "credits.2.1", "credits.3.discount.1" -> 7.99
                else -> 19.99
            }

        val product = if (flavor != null) receiver.replace(".$flavor.", ".") else receiver
        // For card pricing, the cache key drops the first segment and renames "discount" to
        // "offer", so "credits.3.discount.1" becomes "3.offer.1". If that key is not cached, the
        // product falls back to 8.0.
        val receiverOfferKey = product
                .substringAfter('.')
                .replace("discount", "offer")

        return Cache.sizeScales[receiverOfferKey] ?: when (product) {
            "credits.1.1" -> 5.0
            "credits.2.1", "credits.3.discount.1" -> 8.0
            else -> 20.0
        }
    }

    val productIds: List<String>

    // The hosting activity, whether this is an activity or a fragment
    val toolbarActivity: ToolbarActivity?
        get() = this as? ToolbarActivity ?: (this as? Fragment)?.hostActivity

    fun getPriceText(receiver: String, details: SkuDetails?, paymentMethod: PaymentMethod): String =
        if (paymentMethod == PaymentMethod.GOOGLE)
            /**
             * Google payments show the store's localized price string when details exist. Every
             * other case formats the numeric price as USD.
             */
            details?.price ?: formatUsdPrice(getPrice(receiver, details, paymentMethod))
        else
            formatUsdPrice(getPrice(receiver, details, paymentMethod))

    val productTitles: List<String>
        get() = productIds.map(::getSkuForFlavor)

    fun pay(product: String) {
        // The property is read once so that logging and dispatch use the same method.
        val paymentMethod = paymentMethod
        Analytics.logEvent(
            "eventTappedPaymentButton",
            mapOf("processor" to paymentMethod.analyticsName, "product" to product)
        )

        // Only non-Google methods hide the progress indicator here. For Google, progress stays up
        // while the billing flow starts.
        if (paymentMethod != PaymentMethod.GOOGLE) {
            logInfo("$logTag dismissProgress")

            progressVisible = false

            val fragment = this as? ScreenFragment
            if (fragment != null)
                fragment.dismissProgress()
            else
                toolbarActivity?.dismissProgress()
        }

        // GOOGLE_PAY uses the same Play billing flow as GOOGLE. Any other method does nothing
        // after the event is logged.
        when (paymentMethod) {
            PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY ->
                payWithGoogle(product)
            PaymentMethod.CARD ->
                showCardPaymentForm(product)
            else -> {}
        }
    }

    fun onProductPurchased(product: String?)

    fun validateIabReceiptOnServer(purchase: Purchase, productDetails: SkuDetails?, justPurchased: Boolean = false) {
        val originalCredit = defaultPreferences().getInt("prefsKeyCredit")

        validatePurchase(purchase, productDetails, false) {
            // Any status below 300 counts as a successful validation.
            if (it.status < 300) {
                logInfo("$logTag purchase validation successful")

                fetchCredit(toolbarActivity) { credit ->
                    if (credit != null && credit > originalCredit) {
                        // The purchase is consumed only after the server has added the credit. An
                        // unconsumed purchase is found again by queryProducts.
                        billingHelper.consumePurchase(purchase) { _, _ -> }
                        toolbarActivity?.let { activity ->
                            AnkoInternals.internalStartActivity(activity, CreditRewardActivity::class.java, arrayOf())
                        }
                    } else if (credit != null) {
                        logError(Exception("No credit gained after buying credit pack, purchase was not consumed and will be auto refunded, WAS $originalCredit, IS $credit"))
                        toolbarActivity?.showContactErrorDialog(
                            "payment_issue_missing_credits",
                            onDismiss = {
                                onProductPurchased(purchase.skus.firstOrNull() ?: productDetails?.sku)
                            },
                            onContactClick = {
                                sendPurchaseFeedback(purchase, "payment_issue_missing_credits", it.status, it.result)
                            }
                        )

                        // The early return keeps onProductPurchased from running twice; in this
                        // case the dialog's dismiss handler reports the purchase instead.
                        return@fetchCredit
                    }

                    onProductPurchased(purchase.skus.firstOrNull() ?: productDetails?.sku)
                }
            } else {
                // A 400 response for a purchase found again later, rather than just made, is
                // treated as permanently invalid. All other failures show the validation error.
                if (justPurchased || it.status != 400)
                    showValidationError(purchase, productDetails, justPurchased, it)
                else {
                    logInfo("$logTag old purchase bad request, permanently disabling purchase device wide")

                    val preferences = defaultPreferences()
                    val invalidOrderIds = defaultPreferences().getStringSet("prefsKeyInvalidOrderIds")
                    // The order id is added to a device-wide set of rejected orders.
                    preferences.putStringSet("prefsKeyInvalidOrderIds", invalidOrderIds + purchase.orderId)
                }

                // Every failure path ends by hiding the progress indicator and unlocking the
                // orientation.
                dismissProgressAndUnlockOrientation()
            }
        }
    }

    fun queryProducts(andDo: (() -> Unit)?) {
        loadInventory(productTitles, null, { andDo?.invoke() }) { skuDetailsList, purchases ->
            onSkuDetailsLoaded(skuDetailsList)

            // The candidate list is the flavored titles plus the plain ids, with the discount pack
            // removed from both. With ids ["credits.1.1","credits.2.1"] and no flavor change,
            // distinct leaves [credits.1.1, credits.2.1]. lastOrNull then picks the later owned
            // product that also has store details.
            val purchased = (productTitles - getSkuForFlavor("credits.3.discount.1") + productIds - "credits.3.discount.1")
                .distinct()
                .lastOrNull { key ->
                    purchases.any { key in it.skus }
                            && skuDetailsList.any { it.sku == key }
                }

            if (purchased != null) {
                // first cannot fail here, because lastOrNull matched only keys that appear in some
                // purchase.
                val purchase = purchases.first { purchased in it.skus }
                val details = skuDetailsList.firstOrNull { it.sku == purchased }
                validateIabReceiptOnServer(purchase, details)
            } else if (andDo != null)
                andDo()
            else
                dismissProgressAndUnlockOrientation()
        }
    }

    fun onPurchased(
        purchase: Purchase,
        details: SkuDetails?,
        justPurchased: Boolean,
        result: NetworkResult<*>,
        secondResult: NetworkResult<*>?,
        retry: () -> Unit
    ) {
        super.showValidationError(purchase, details, justPurchased, result, secondResult, retry)
    }

    fun payWithGoogle(product: String) {
        val details = getSkuDetails(product)

        // A purchase needs both a ready billing connection and store details for the product.
        // Otherwise the user can retry after setup or switch to card payment.
        if (billingHelper.isReady() && details != null)
            startPurchaseFlow(details)
        else {
            logError(Exception("$logTag purchase failed, setup not done"))

            toolbarActivity?.alertCompat(R.string.please_make_sure_you_are_connected_to_the_internet_and_you_have_an_active_google_account) {
                positiveButton(R.string.retry) {
                    setup {
                        payWithGoogle(product)
                    }
                }
                negativeButton(R.string.pay_by_credit_card) {
                    // Switching to card here also changes the stored method for later payments.
                    paymentMethod = PaymentMethod.CARD
                    showCardPaymentForm(product)
                }
            }.showAlertWithButtonDescriptions(
                creditPacks.button.retry.key,
                negativeContentDescription = paymentMethods.button.payByCreditCard.key
            )

            // The indicator is cleared as soon as the alert is shown, before the user answers it.
            dismissProgressAndUnlockOrientation()
        }
    }

    fun setPaymentMethod2(paymentMethod: PaymentMethod = this.paymentMethod)

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // The spinner position indexes PaymentMethod.values() directly, so the spinner entries
        // must follow the enum's order.
        checkPaymentMethod(PaymentMethod.values()[position]) {
            setPaymentMethod2(PaymentMethod.values()[position])
        }
    }

    fun checkPaymentMethod(paymentMethod: PaymentMethod, andDo: () -> Unit) {
        // Card payment needs a cached price for every product. Only in that case is the pricing
        // fetched before continuing.
        if (paymentMethod == PaymentMethod.CARD && !productIds.all { Cache.sizeScales.containsKey(it.substringAfter('.')) }) {

            activity?.dismissProgress2()
            fetchOneOffPricing(toolbarActivity) { success ->
                dismissProgressAndUnlockOrientation()

                // After the fetch, product ids are mapped to offer keys, with ".full" removed and
                // ".discount" renamed to ".offer". Any key still missing from the cache rejects
                // the card method.
                val rejectedProducts = productIds.map {
                    it.substringAfter('.').removeSuffix(".full").replace(".discount", ".offer")
                }.filter {
                    it !in Cache.sizeScales
                }

                // A failed fetch shows a request error. A fetch that worked but still lacks prices
                // shows a toast. Either way the screen is closed with a back press and andDo never
                // runs.
                if (!success || rejectedProducts.isNotEmpty()) {
                    if (success)
                        toastCantProcessRequest(toolbarActivity)
                    else
                        showRequestError(toolbarActivity)

                    toolbarActivity?.handleBackPress()
                } else
                    andDo()
            }
        } else
            andDo()
    }
}
