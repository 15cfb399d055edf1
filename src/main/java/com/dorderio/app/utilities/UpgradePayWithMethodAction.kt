/*
 * Zero-argument callback that holds a payment method, the iab and a product until invoked, then
 * hands them to PayWithMethod.payWithMethod.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.PaymentMethod

class UpgradePayWithMethodAction(
    private val paymentMethod: PaymentMethod,
    private val iab: SubscriptionIab,
    private val product: String
) : Function0<Unit>
{
    override fun invoke() {
        PayWithMethod.payWithMethod(paymentMethod, iab, product)
    }
}
