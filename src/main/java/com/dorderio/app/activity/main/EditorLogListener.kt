package com.dorderio.app.activity.main

import app.core.AppUtils
import kotlin.jvm.functions.Function3
import org.json.JSONArray
import org.json.JSONObject

internal object EditorLogListener : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(joParams: JSONObject?, p2: JSONArray?, p3: String?) {
    // Nulls are written as "null" by the string template.
    AppUtils.logVerbose("editor.get.log_info: $joParams, $p2, $p3")
  }
}
