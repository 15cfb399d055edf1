/*
 * Reports a background removal to the activity as silent, tagged with type "background"; success
 * is not passed, so the method's default applies.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

internal class BackgroundFailedSilentListener(
  private val activity: DesignEditorActivity
) : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(joParams: JSONObject?, p2: JSONArray?, p3: String?) {
    activity.onBackgroundRemovalFinished(joParams, silently = true, type = "background")
  }
}
