/*
 * Handles loaded product details and existing purchases for the SubscriptionIab it wraps. It
 * passes on the details if setup is incomplete, records held SKUs and the purchases to replace,
 * then picks one existing purchase through four fallback lookups. A found purchase has all order
 * IDs saved and goes to onPurchased. Otherwise the optional callback runs, and then either a
 * pending item is bought or a single product may be shown.
 */
package com.dorderio.app.utilities

import app.callbacks2.AppConfig
import app.display.putStringSet2
import app.display.removePreference
import com.dorderio.app.utilities.Builtin
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails

/** Callback of verifyExistingPurchase that handles the loaded product details and the existing purchases. */
class VerifyExistingPurchase2(
    private val subscriptionIab: SubscriptionIab,
    private val andDo: (() -> Unit)?
) : (List<SkuDetails>, List<Purchase>) -> Unit {
    override fun invoke(productDetails: List<SkuDetails>, purchases: List<Purchase>) {
        subscriptionIab.apply {
            // Product details are passed on only while setup is incomplete, so later calls skip
            // this step.
            if (!isSetupComplete) {
                progressVisible = true
                onSkuDetailsLoaded(productDetails)
            }

            // Each purchase accepted by ExistingOrderIdCheck adds every SKU that
            // PurchaseSkusGetter yields, and toList evaluates the sequence once.
            accountHoldSkus = purchases.asSequence()
                .filter(ExistingOrderIdCheck(subscriptionIab))
                .flatMap { PurchaseSkusGetter(it).asSequence() }
                .toList()

            // Cancelled or held purchases, plus those without a pro yearly or monthly SKU when full access applies
            purchasesToReplace = purchases.filter {
                it.orderId in cancelledOrderIds ||
                it.orderId in accountHoldOrderIds ||
                        (((isOwnedByGoogle || hasMicroApp || isVideoFlavor || isPdfFlavor) && isFullAccess) &&
                            it.skus.none {
                                // Dropping the last segment gives the prefixes
                                // "com.dorderio.pro.yearly" and "com.dorderio.pro.monthly", so any
                                // version of those SKUs counts.
                                it.startsWith("com.dorderio.pro.yearly.2".substringBeforeLast('.')) ||
                                it.startsWith("com.dorderio.pro.monthly.2".substringBeforeLast('.'))
                            })
            }.toMutableList()

            // This is used by the last two lookups. With Google ownership a credit SKU is one in
            // AppConfig.proSkus; otherwise it is any SKU not starting with "1", the text after the
            // last dot of "credits.1.1".
            fun String.isCreditSku() = if (isOwnedByGoogle)
                this in AppConfig.proSkus
            else
                !startsWith("credits.1.1".substringAfterLast('.'))

            // Look for an existing purchase, in decreasing order of preference
            val mostExpensivePurchase = purchases.firstOrNull { it.isAutoRenewing && Builtin.isValidPurchase(1, it) && (!isOwnedByGoogle || it.skus.any(AppConfig.proSkus::contains)) }
                ?: purchases.firstOrNull { it.isAutoRenewing && Builtin.isValidPurchase(0, it) && (!isOwnedByGoogle || it.skus.any(AppConfig.proSkus::contains)) }
                ?: purchases.find { it.orderId !in cancelledOrderIds && it.skus.any(String::isCreditSku) }
                ?: purchases.find { it.skus.any(String::isCreditSku) }

            // Reached only when signed in; otherwise the no-purchase branch runs.
            mostExpensivePurchase?.takeIf { isNotLoggedIn }?.let { purchase ->
                // Status message, not logged
                "$this found existing purchase"

                // A purchase whose order ID was cancelled in the app clears that preference and is
                // passed on as just purchased.
                val isCancelledInApp = purchase.orderId in cancelledOrderIds

                if (isCancelledInApp)
                    prefs.removePreference("prefsKeyCancelledInApp")

                // Order IDs are stored as a set, so repeated IDs are kept once.
                prefs.putStringSet2("prefsKeyOrderIds",
                    purchases.map { it.orderId }.toSet()
                )

                // Details come from the first of the purchase's SKUs that getSkuDetails resolves,
                // and first() throws if none resolve.
                onPurchased(
                    purchase = purchase,
                    productDetails = purchase.skus.mapNotNull(this::getSkuDetails).first(),
                    justPurchased = isCancelledInApp
                )
            } ?: run {
                // Status message, not logged
                "$this no existing purchases"

                progressVisible = true
                andDo?.invoke()
                dismissProgressAndUnlockOrientation()

                // Because also is inline, the return below leaves invoke, so the PDF check is
                // skipped when the pending item matches a loaded SKU.
                when (activity?.itemName?.also { sku -> if (productDetails.any { it.sku == sku }) {
                    // Clearing itemName and the "item" extra keeps a later call from buying the
                    // same item again.
                    activity?.apply { itemName = null }?.intent?.removeExtra("item")
                    payForProduct(sku)
                    return
                } }) {
                    else -> {
                        // These prefixes are "com.dorderio.pdf.yearly" and
                        // "com.dorderio.pdf.yearly.discount". So "com.dorderio.pdf.yearly.3"
                        // matches, while "com.dorderio.pdf.yearly.discount.1" starts with both and
                        // is excluded.
                        val pdfYearlySku = "com.dorderio.pdf.yearly.3".substringBeforeLast('.')
                        val pdfYearlyDiscountSku = "com.dorderio.pdf.yearly.discount.1".substringBeforeLast('.')
                        if (isPdfFlavor && purchases.any { it.skus.any { it.startsWith(pdfYearlySku) && !it.startsWith(pdfYearlyDiscountSku) } })
                            showSingleProduct("com.dorderio.pro.yearly.2")
                    }
                }
            }
        }
    }
}
