/*
 * Looks up a page object by index; an index out of range or a non-object entry gives null.
 */
package com.dorderio.app.utilities

import org.json.JSONArray
import org.json.JSONObject

internal class MakeProjectFromJsonPageLookup(private val jaPages: JSONArray) : (Int) -> JSONObject? {
    override fun invoke(pageNumber: Int): JSONObject? =
        jaPages.optJSONObject(pageNumber)
}
