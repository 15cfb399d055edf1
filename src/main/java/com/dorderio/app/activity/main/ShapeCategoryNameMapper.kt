/*
 * Picks a category's display name: key k looks up the string resource shapes_k; a missing key or a
 * resource id of 0 falls back to the name field, which may be null.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.optStringOrNull
import org.json.JSONObject
import app.display.ResourceHelper

internal object ShapeCategoryNameMapper : Function1<JSONObject, String?> {
  override fun invoke(joCategory: JSONObject): String? {
    val key = joCategory.optStringOrNull("key")
    return key?.let { "shapes_$it" }?.let {
      ResourceHelper.getResourceId(it, "string")
    }?.takeIf { it != 0 }?.let { ResourceHelper.getString(it) } ?: joCategory.optStringOrNull("name")
  }
}
