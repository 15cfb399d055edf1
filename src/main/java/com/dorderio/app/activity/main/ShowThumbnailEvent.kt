/*
 * A callback that posts cmdShowThumbnail with the stored id and the thumbnail string, and ignores
 * the JSON object and size array it receives.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import org.json.JSONArray
import org.json.JSONObject

internal class ShowThumbnailEvent(
    private val id: String
) : (JSONObject, JSONArray, String) -> Unit {
    override fun invoke(pair: JSONObject, size: JSONArray, thumb: String) {
        Event("cmdShowThumbnail", id, text = thumb).post(0L)
    }
}
