/*
 * Adds reason payment_issue, the sent parameters and the HTTP status to the feedback data, plus
 * the response body only when it is a JSONObject.
 */
package com.dorderio.app.utilities

import app.network.NetworkResult
import org.json.JSONObject

internal class PaymentProcessPayment111(private val joParams: JSONObject, private val response: NetworkResult<*>) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        it.put("reason", "payment_issue").put("data", joParams).put("http_status", response.status)
        (response.result as? JSONObject)?.let { jsonResult ->
            it.put("response", jsonResult)
        }
    }
}
