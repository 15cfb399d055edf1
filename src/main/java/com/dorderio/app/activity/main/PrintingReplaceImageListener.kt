/*
 * Reacts to an editor replace-image request for the payload's id. If the pull-out check passes, it
 * hides the pull-out, sends the request back to the web view, hides the action layout and calls
 * replaceImage, flagging the background case.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import com.dorderio.invitations.R
import com.dorderio.app.Screen
import com.dorderio.core.util.stringOrNull
import app.util.callEditorWithJson
import org.json.JSONArray
import org.json.JSONObject

class PrintingReplaceImageListener(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
    p1?.stringOrNull("id")?.let { id ->
      val configuredId = if (id == "rect-background") "background" else id
      configuredId?.let {
        // While the pull-out is visible, only a photo picker in it may trigger the replacement
        if (!activity.pullOutState.shown || activity.currentScreen.let { it != null && (it.screen == Screen.PULL_OUT_PHOTO_PICKER || it.screen == DesignEditorActivity.PrintStep.IMAGES.screen) }) {
          activity.hidePullOutPicker()

          activity.findViewById<WebView>(R.id.webView).callEditorWithJson("printing", "replace_image", "{ id: '${if (id == "rect-background") "svg_background_image" else id}' }")

          activity.findViewById<RelativeLayout>(R.id.rlEditorAction).visibility = View.GONE
          activity.replaceImage(configuredId, configuredId == "background")
        }
      }
    }
  }
}
