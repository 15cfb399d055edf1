/*
 * Notifies the helper that feedback was sent, then appends unlock failure details to the feedback
 * JSON.
 */
package com.dorderio.app.utilities

import org.json.JSONObject
import app.network.NetworkResult

internal class UnlockFeedbackForm(
    private val iab: SubscriptionIab,
    private val result: NetworkResult<*>
) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        iab.onFeedbackSent()
        json.put("reason", "payment_issue")
            .put("roles_http_status", result.status)
        // A JSONObject result adds its "roles" array, or the whole object when that array is
        // absent. Any other value is stored as text, and a null removes the key.
        when (val resultValue = result.result) {
            is JSONObject -> json.put("roles_http_result", resultValue.optJSONArray("roles") ?: result.result)
            else -> json.put("roles_http_result", resultValue?.toString())
        }
    }
}
