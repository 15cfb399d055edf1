/*
 * Turns the shape categories array into a list of display names, which may contain nulls, and
 * posts it in a cmdGotShapeCategories event; a null array posts nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.app.utilities.mapJsonArrayTo
import org.json.JSONArray
import org.json.JSONObject

internal object ShapeCategoriesListener : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(p1: JSONObject?, joCategories: JSONArray?, p3: String?) {
    joCategories?.let {
      val categoryNames = ArrayList<String?>()
      mapJsonArrayTo(it, categoryNames, ShapeCategoryNameMapper)
      Event("cmdGotShapeCategories", categoryNames).post(0L)
    }
  }
}
