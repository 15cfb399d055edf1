/*
 * Fills a target JSONObject with every entry of joData, then a reason and an encoded error,
 * skipping any input that is null.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.encodeErrorMessage
import org.json.JSONObject

private class FeedbackExtrasBuilder(private val joData: JSONObject?, private val reason: String?, private val error: String?) : Function1<JSONObject, Unit> {
    override fun invoke(it: JSONObject) {
        joData?.keys()?.let { keys ->
            while (keys.hasNext()) {
                val key = keys.next()
                it.put(key, joData.get(key))
            }
        }

        // Written after the copy, so a reason or error key coming from joData is overwritten by
        // these arguments.
        reason?.let { reason ->
            it.put("reason", reason)
        }

        error?.let { error ->
            it.put("error", encodeErrorMessage(error))
        }
    }
}
