/*
 * Ignores its arguments and sets applyingVersion; unlike the undo and redo listeners, it leaves
 * editorNotReady untouched.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class PageHistoryRestoreListener(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
    activity.applyingVersion = true
  }
}
