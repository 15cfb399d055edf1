/*
 * Reports an editor error: builds an exception from the first two arguments, logs it, posts the
 * hide-progress event, and shows the error only if closePrintAction returns true.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import app.core.logError
import org.json.JSONArray
import org.json.JSONObject

class EditorErrorListener(private val activity: DesignEditorActivity) : Function5<String, String, JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(p1: String, p2: String, p3: JSONObject?, p4: JSONArray?, p5: String?) {
    val e = Exception("Editor $p1: $p2")
    logError(e)
    Event("cmdHidePageOrderProgress").post(0L)
    if (activity.closePrintAction())
      activity.showEditorError(e)
  }
}
