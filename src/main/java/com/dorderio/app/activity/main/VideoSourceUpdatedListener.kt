/*
 * Applies a video source response to the matching video element: it copies the youtube flag,
 * source URL and thumbnail URL, then refreshes the element's actions in the background. A response
 * with an "error" key is logged instead.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementType
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.optStringOrNull
import org.json.JSONArray
import org.json.JSONObject
import app.core.logError

class VideoSourceUpdatedListener(private val owner: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(videoSourceResponse: JSONObject?, videoSourceResponses: JSONArray?, errorDescription: String?) {
        // A null response counts as no error; it matches no element and skips the reload because
        // videoId stays null.
        if (videoSourceResponse == null || videoSourceResponse.has("error").not()) {
            val videoId = videoSourceResponse?.optStringOrNull("id")
            val element = owner.elements.find { it.type == ElementType.video && it.id == videoId }

            if (element != null && videoSourceResponse != null) {
                element.youTubeVideo = videoSourceResponse.optBoolean("youtube")
                // The URL prefers "source" as an object with a "url" field, then "source" as a
                // plain string; the thumbnail prefers "thumb_src" over "thumbnail", and either can
                // end up null.
                element.url = videoSourceResponse.optJSONObject("source")?.optStringOrNull("url")
                    ?: videoSourceResponse.optStringOrNull("source")
                element.thumbUrl = videoSourceResponse.optStringOrNull("thumb_src") ?: videoSourceResponse.optStringOrNull("thumbnail")

                owner.doAsyncLogged(VideoSourceUpdatedAsync(element, owner))
            }

            // The layer reloads for any id in the response, even when no video element matched it.
            if (videoId != null)
                owner.reloadLayer(videoId)
        } else
            logError(Exception(videoSourceResponse.toString()))
    }
}
