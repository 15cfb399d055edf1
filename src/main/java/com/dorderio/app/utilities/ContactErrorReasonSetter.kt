/*
 * Writes the failure reason into a JSON object, and also the error's stack trace text when an
 * error was given.
 */
package com.dorderio.app.utilities

import app.core.AppLogger
import org.json.JSONObject

internal class ContactErrorReasonSetter(private val reason: String, private val error: Throwable?) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("reason", reason)

        // When error is null, the "error" key is not written at all.
        error?.let { json.put("error", AppLogger.getStackTraceString(it)) }
    }
}
