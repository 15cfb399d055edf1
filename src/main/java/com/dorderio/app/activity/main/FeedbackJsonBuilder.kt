/*
 * Fills the feedback JSON. It copies every key of joData first, then adds project_id, page_id,
 * reason and an escaped error. Because put replaces existing values, these fixed keys overwrite
 * any same-named keys from joData. A null reason or error leaves that key out.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.escapeForJson
import org.json.JSONObject

class FeedbackJsonBuilder(private val joData: JSONObject?, private val activity: DesignEditorActivity, private val pageId: Long, private val reason: String?, private val error: String?) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        if (joData != null) {
            joData.keys()?.forEach { key ->
                json.put(key, joData[key])
            }
        }

        json.put("project_id", activity.projectId)
        json.put("page_id", pageId)

        if (reason != null)
            json.put("reason", reason)

        if (error != null)
            json.put("error", error.escapeForJson())
    }
}
