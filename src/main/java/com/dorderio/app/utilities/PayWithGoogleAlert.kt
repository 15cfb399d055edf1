/*
 * Configures an alert whose positive button retries the Google payment through RetryPaymentClick.
 */
package com.dorderio.app.utilities

import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class PayWithGoogleAlert(private val iab: SubscriptionIab, private val product: String) : (AlertBuilder<*>) -> Unit {
    override fun invoke(it: AlertBuilder<*>) {
        it.positiveButton(R.string.retry, RetryPaymentClick(iab, product))

        // In the pro-plus flow only a cancel button is offered, while other flows get a neutral
        // button that switches to card payment.
        if (iab.isProPlusFlow)
            it.negativeButton(android.R.string.cancel, CancelListener)
        else
            it.neutralPressed(R.string.pay_by_credit_card, PayByCardClick(iab, product))
    }
}
