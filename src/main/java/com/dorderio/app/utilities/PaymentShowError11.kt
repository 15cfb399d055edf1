/*
 * Adds reason payment_issue, the data when it is not null, and the error under a key built from
 * its source, so source stripe gives stripe_error.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

internal class PaymentShowError11(private val data: JSONObject?, private val errorSource: String, private val error: String) : (JSONObject) -> Unit {
    override fun invoke(it: JSONObject) {
        it.put("reason", "payment_issue").apply {
            data?.let { put("data", it) }
        }.put("${errorSource}_error", error)
    }
}
