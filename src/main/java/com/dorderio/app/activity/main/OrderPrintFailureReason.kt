/*
 * Fills a JSON object with details of a failed print order request.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.formatError
import app.network.NetworkResult
import org.json.JSONObject
import app.core.stackTraceString

internal class OrderPrintFailureReason(
    private val networkResult: NetworkResult<out JSONObject>,
    private val joParams: JSONObject
) : Function1<JSONObject, Unit> {
    override fun invoke(json: JSONObject) {
        // A status of 500, for example, gives the reason "print_order_500".
        json.put("reason", "print_order_${networkResult.status}")
        json.put("request_params", joParams)
        json.put("http_status", networkResult.status)
        // The http_result key is added only when the result is non-null.
        networkResult.result?.let { json.put("http_result", it) }
        // The exception is never thrown. It is created only so its stack trace can be formatted as
        // text.
        json.put("error", Exception("Unable to parse print order on ${networkResult.status}").stackTraceString.formatError)
    }
}
