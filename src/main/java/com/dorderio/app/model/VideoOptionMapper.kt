/*
 * Builds an EditorElement.Source from the "source" and "thumb_src" strings, and returns null
 * unless both lookups give a value.
 */
package com.dorderio.app.model

import com.dorderio.core.util.optStringOrNull
import org.json.JSONObject

class VideoOptionMapper : (JSONObject) -> EditorElement.Source? {
    override fun invoke(jo: JSONObject): EditorElement.Source? {
        val source = jo.optStringOrNull("source")
        val thumbnail = jo.optStringOrNull("thumb_src")

        return if (source != null && thumbnail != null)
            EditorElement.Source(source, thumbnail)
        else
            null
    }
}
