/*
 * Writes the failure reason, the request and response, and the formatted stack trace of the error
 * into the JSON object it is invoked with.
 */
package com.dorderio.app.utilities

import app.core.stackTraceString
import app.network.NetworkResult
import org.json.JSONObject

internal class ObtainLicenseFeedback(
    val reason: String, 
    val e: Throwable, 
    val joParams: JSONObject, 
    val response: NetworkResult<*>
) : (JSONObject) -> Unit {
    override fun invoke(joData: JSONObject) {
        joData.put("reason", reason)
        joData.putRequestAndResponse(joParams, response)
        joData.put("error", formatError(stackTraceString(e)))
    }
}
