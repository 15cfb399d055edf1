/*
 * Handles the server reply to a receipt validation. It first records the status and result on the
 * iab. A status below 300 either closes progress for a cancelled order or hands unlocking to
 * unlockIfPurchased with a result callback and a failure callback. Any other status keeps the
 * purchase pending. A 402 on an auto-renewing purchase for which hasStatus(2, purchase) holds is
 * treated as account hold, stored once per order ID and shown in a dialog. Every other failure
 * goes to an ordered choice among a hidden screen, a subscription conflict (409), an old bad
 * request (400) and a generic error with retry.
 */
package com.dorderio.app.utilities

import app.callbacks2.Analytics
import com.dorderio.app.utilities.logBuilderMessage
import com.dorderio.app.utilities.logIabMessage
import app.display.getDefaultPreferences
import app.display.getStringSet
import app.display.putStringSet2
import com.dorderio.app.utilities.eventParams
import app.core.logInfo
import app.core.logWarning
import app.network.NetworkResult
import app.util.hasStatus
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.dorderio.core.fragment.ScreenFragment

class ValidateReceiptResultHandler(
    private val iab: SubscriptionIab,
    private val cancelled: Boolean,
    private val purchase: Purchase,
    private val productDetails: SkuDetails?,
    private val isSubscription: Boolean,
    private val justPurchased: Boolean
) : Function1<NetworkResult<out Any>, Unit>
{
    override fun invoke(response: NetworkResult<out Any>) {
        // Status and result are stored on the iab before any branch runs, so every branch finds
        // them already set.
        iab.responseCode = response.status
        iab.validationResponse = response.result
        // progressVisible is set to true on every reply, failures included.
        iab.progressVisible = true

        when {
            // Any status below 300 counts as success, e.g. 200 or 204; 300 and above go to the
            // else branch.
            response.status < 300 -> {
                StringBuilder().append(iab.logTag).append(" purchase validation successful")
                    .logBuilderMessage(if (cancelled) ", but order was cancelled" else "")

                // A validated purchase is no longer pending, whether or not the order was
                // cancelled.
                iab.pendingPurchase = null

                // A cancelled order only closes progress and unlocks orientation; nothing is
                // unlocked.
                if (cancelled)
                    iab.dismissProgressAndUnlockOrientation()
                else {
                    // ProPlusOrFullAccessCheck supplies the tier value. One callback re-pends the
                    // purchase and shows the validation response together with the unlock result.
                    // The other acknowledges the purchase and finishes.
                    unlockIfPurchased(
                        iab.activity,
                        ProPlusOrFullAccessCheck(purchase),
                        ValidationResultAction(iab, purchase, productDetails, justPurchased, response, cancelled),
                        ValidationFailedAction(iab, purchase)
                    )
                }
            }
            else -> {
                // A 402 is logged as an expiry before the pending and account-hold handling below.
                if (response.status == 402)
                    logWarning("${iab.logTag} purchase expired")

                // The purchase stays pending unless the order was cancelled; a 409 keeps it
                // pending even when cancelled.
                if (!cancelled || response.status == 409)
                    iab.pendingPurchase = purchase

                // Account hold needs all three of 402, hasStatus(2, purchase) and auto-renewing;
                // any other failure goes to the when below. The dialog uses the purchase's first
                // SKU, else productDetails' SKU; with neither, invoke returns without a dialog.
                if (response.status == 402 && hasStatus(2, purchase) && purchase.isAutoRenewing) {
                    // Each account hold order is reported and stored only once
                    if (purchase.orderId !in iab.accountHoldOrderIds) {
                        Analytics.logEvent("Account hold detected", mapOf("telltale" to "payment_required"))

                        // The updated set is saved under "prefsKeyAccountHoldOrderIds";
                        // ExistingOrderIdCheck tests membership in this same set on the iab.
                        iab.accountHoldOrderIds = iab.accountHoldOrderIds + purchase.orderId
                        getPrefs().putStringSet2("prefsKeyAccountHoldOrderIds", iab.accountHoldOrderIds)
                    } else {
                        "Account hold still present".logInfo()
                    }

                    (purchase.skus.firstOrNull() ?: productDetails?.sku ?: return)
                        .let { sku -> iab.activity?.showAccountHoldDialog(sku) }
                }
                else {

                // Branches are tried in order, so a hidden screen takes precedence. For example, a
                // 409 while a ScreenFragment is not visible only runs the offline check and shows
                // no conflict dialog.
                when {
                    (iab as? ScreenFragment)?.isVisibleToUser == false -> {
                        // Only a ScreenFragment whose isVisibleToUser is false reaches here; any
                        // other iab type yields null, which is not false, so this branch is
                        // skipped.
                        iab.logIabMessage(StringBuilder(), " purchase failed and screen is not yet visible")
                        iab.activity.isOfflineWithToast()
                    }
                    // Only a subscription 409 is a conflict; a 409 on a one-time product falls
                    // through to the 400 or generic branch.
                    isSubscription && response.status == 409 -> {
                        iab.logIabMessage(StringBuilder(), " purchase conflict")
                        iab.showAccountTiedDialog(purchase)

                        // Only a fresh purchase records its order ID under
                        // "prefsKeyForeignOrderIds" in getPrefs(); a restored purchase only shows
                        // the dialog.
                        if (justPurchased) {
                            with (getPrefs()) {
                                val ids = getStringSet("prefsKeyForeignOrderIds")
                                putStringSet2("prefsKeyForeignOrderIds", ids + purchase.orderId)
                            }
                        }
                    }
                    // Only restored purchases reach this branch; a 400 on a fresh purchase goes to
                    // the generic error instead.
                    !justPurchased && response.status == 400 -> {
                        iab.logIabMessage(StringBuilder(), " old purchase bad request, permanently disabling purchase device wide")
                        // The order ID goes to default preferences, not getPrefs(), and the
                        // pending purchase set above is cleared again.
                        iab.purchasesToReplace?.remove(purchase)
                        getDefaultPreferences().putStringSet2("prefsKeyInvalidOrderIds", getDefaultPreferences().getStringSet("prefsKeyInvalidOrderIds") + purchase.orderId)
                        iab.pendingPurchase = null
                    }
                    else -> {
                        // Everything else, e.g. a 500, or a 402 without account hold, shows the
                        // error with a retry that re-runs server validation using the same
                        // arguments.
                        iab.showValidationError(
                            purchase, productDetails, justPurchased, response,
                            retry = ValidationFallbackRetryAction(iab, purchase, productDetails, cancelled, justPurchased)
                        )
                    }
                }

                }
            }
        }
    }
}
