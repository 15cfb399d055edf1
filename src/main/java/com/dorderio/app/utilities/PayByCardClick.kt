/*
 * Dialog click that records CARD as the payment method before opening the card form for the
 * product, so later steps see CARD.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.app.model.PaymentMethod

internal class PayByCardClick(private val iab: SubscriptionIab, private val product: String) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        iab.paymentMethod = PaymentMethod.CARD
        iab.showCardPaymentForm(product)
    }
}
