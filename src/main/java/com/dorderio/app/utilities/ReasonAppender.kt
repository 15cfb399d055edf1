/*
 * Callback that writes a fixed reason string into a feedback payload.
 */
package com.dorderio.app.utilities

import org.json.JSONObject

internal class ReasonAppender(private val reason: String) : (JSONObject) -> Unit {
    override fun invoke(maoni: JSONObject) {
        maoni.put("reason", reason)
    }
}
