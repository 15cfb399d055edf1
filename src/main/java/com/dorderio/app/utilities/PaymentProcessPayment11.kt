/*
 * Contact action for a failed payment: opens the purchase feedback form with a screenshot and
 * appends the request and response through PaymentProcessPayment111.
 */
package com.dorderio.app.utilities

import app.network.NetworkResult
import org.json.JSONObject

internal class PaymentProcessPayment11(private val listener: PaymentHandler, private val joParams: JSONObject, private val response: NetworkResult<*>) : () -> Unit {
    override fun invoke() {
        listener.toolbarActivity?.showFeedbackFormAppendingData(Support.PURCHASE, screenshot = true, append = PaymentProcessPayment111(joParams, response))
    }
}
