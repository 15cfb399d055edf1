/*
 * Ignores its arguments and flags the activity as applying a version, with the editor not ready.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class PageHistoryRedoListener(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
    activity.applyingVersion = true
    activity.editorNotReady = true
  }
}
