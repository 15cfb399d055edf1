/*
 * Reports a successful background removal to the activity, passing only joParams and tagging it
 * with type "background"; p2 and p3 are ignored.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

internal class BackgroundSucceededListener(
  private val activity: DesignEditorActivity
) : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(joParams: JSONObject?, p2: JSONArray?, p3: String?) {
    activity.onBackgroundRemovalFinished(joParams, success = true, type = "background")
  }
}
