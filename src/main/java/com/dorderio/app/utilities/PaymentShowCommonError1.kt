/*
 * Sets up the buttons of the payment error alert. There is always an OK button with an empty
 * handler, and a translate button only when the message is not localized and the device language
 * is not English.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class PaymentShowCommonError1(private val notLocalized: Boolean, private val listener: PaymentHandler, private val message: String) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(alertCompat: AlertBuilder<DialogInterface>) {
        //Note: If error message is already localized, don't show translation option.
        if (notLocalized && currentLocale.language != "en")
            alertCompat.neutralPressed(R.string.translate, PaymentShowCommonError11(listener, message))
        alertCompat.positiveButton(android.R.string.ok, PaymentShowCommonError12)
    }
}
