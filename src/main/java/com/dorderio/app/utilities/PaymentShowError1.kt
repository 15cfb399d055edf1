/*
 * Contact action for a payment error: opens the purchase feedback form with a screenshot and
 * appends the error details through PaymentShowError11.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

internal class PaymentShowError1(private val listener: PaymentHandler, private val data: JSONObject?, private val errorSource: String, private val error: String) : () -> Unit {
    override fun invoke() {
        listener.toolbarActivity?.showFeedbackFormAppendingData(Support.PURCHASE, screenshot = true, append = PaymentShowError11(data, errorSource, error))
    }
}
