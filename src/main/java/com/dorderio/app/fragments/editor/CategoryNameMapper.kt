/*
 * Maps a category JSON object to its "name" string, or null when absent.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.optStringOrNull
import org.json.JSONObject

internal object CategoryNameMapper : (JSONObject) -> String? {
    override fun invoke(joCategory: JSONObject): String? = joCategory.optStringOrNull("name")
}
