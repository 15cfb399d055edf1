/*
 * Adds a "reason" field to the JSON based on the event's command: video assembly and download
 * failures get their own codes, and anything else gets "android_error".
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Event
import org.json.JSONObject

class FileEventFailureReason(private val event: Event) : (JSONObject) -> Unit {
    override fun invoke(json: JSONObject) {
        json.put("reason", when {
            event.command == "cmdVideoAssemblyFail" -> "video_error"
            event.command == "cmdFileDownloadFail" -> "download_timeout"
            else -> "android_error"
        })
    }
}
