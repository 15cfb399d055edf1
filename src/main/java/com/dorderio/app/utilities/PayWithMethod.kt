/*
 * Dispatches a payment either to Google billing or to the card form. When billing is ready and no
 * purchase is running, invoke routes through checkAndRun with an upgrade action. Otherwise it pays
 * directly.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod
import app.core.logInfo

internal class PayWithMethod(
    private val iab: SubscriptionIab,
    private val paymentMethod: PaymentMethod,
    private val product: String
) : () -> Unit {
    companion object {
        fun payWithMethod(paymentMethod: PaymentMethod, iab: SubscriptionIab, product: String) {
            // Every method except GOOGLE, including GOOGLE_PAY and CARD, clears progressVisible
            // and dismisses the progress indicator before dispatch.
            if (paymentMethod != PaymentMethod.GOOGLE) {
                logInfo("${iab.logTag} dismissProgress")
                iab.progressVisible = false
                iab.dismissProgress()
            }

            // Methods other than the three named here get only the progress dismissal above.
            when (paymentMethod) {
                PaymentMethod.GOOGLE, PaymentMethod.GOOGLE_PAY -> iab.payWithGoogle(product)
                PaymentMethod.CARD -> iab.showCardPaymentForm(product)
                else -> {}
            }
        }
    }

    override fun invoke() {
        if (iab.billingHelper.isReady() && !iab.isPurchasing)
            iab.checkAndRun(UpgradePayWithMethodAction(paymentMethod, iab, product))
        else
            payWithMethod(paymentMethod, iab, product)
    }
}
