/*
 * Dialog click that re-runs billing setup, handing it the guest check that leads to payWithGoogle
 * for the product.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal class RetryPaymentClick(private val iab: SubscriptionIab, private val product: String) : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {
        iab.setup(PayWithGoogleGuestCheck(iab, product))
    }
}
