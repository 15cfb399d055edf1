/*
 * Reads one standard format JSON object into a FormatSize. Required fields throw when missing; the
 * name falls back to the normalized format.
 */
package com.dorderio.app.utilities

import app.display.ResourceHelper.getResourceId
import com.dorderio.app.model.Size
import com.dorderio.core.util.normalized
import com.dorderio.core.util.optStringOrNull
import com.dorderio.app.model.FormatSize
import org.json.JSONObject

object StandardFormatParser : (JSONObject) -> FormatSize {

    override fun invoke(it: JSONObject): FormatSize {
        val format = it.getString("format")
        val name = it.optString("name", format.normalized)
        // Resource name is built from the format, e.g. "a4" looks up "formatstandardtypea4".
        val fmtDescription = getResourceId("formatstandardtype$format", "string")
        val size = Size(it.getDouble("width"), it.getDouble("height"))
        val unit = it.getString("unit")
        val customize = it.optBoolean("in_custom")
        val stringId = it.optStringOrNull("string_id")

        return FormatSize(format, name, fmtDescription, size, unit, customize, stringId)
    }
}
