/*
 * Writes all three editor log callback arguments, nulls included, to the verbose log; as an object
 * it holds no state.
 */
package com.dorderio.app.activity.main

import app.core.AppLogger
import org.json.JSONArray
import org.json.JSONObject

internal object EditorLogListener : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(joParams: JSONObject?, p2: JSONArray?, p3: String?) {
    AppLogger.logVerbose("editor.get.log_info: $joParams, $p2, $p3")
  }
}
