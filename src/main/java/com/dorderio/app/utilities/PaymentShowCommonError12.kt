/*
 * Empty click handler for the OK button of the payment error alert.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object PaymentShowCommonError12 : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
    }
}
