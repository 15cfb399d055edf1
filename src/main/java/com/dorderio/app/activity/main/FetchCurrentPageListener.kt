/*
 * Ignores all three callback arguments and asks the activity to fetch its current page with getUi
 * set.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

internal class FetchCurrentPageListener(
  private val activity: DesignEditorActivity
) : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
    activity.fetchCurrentPage(getUi = true)
  }
}
