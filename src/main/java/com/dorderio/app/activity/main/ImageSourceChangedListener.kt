/*
 * Starts the asynchronous source update for p1 only when the activity has elements and at least
 * one of them is an image; otherwise the callback does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementType
import com.dorderio.core.util.doAsyncLogged
import org.json.JSONArray
import org.json.JSONObject

internal class ImageSourceChangedListener(
  private val activity: DesignEditorActivity
) : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
    activity.elements?.takeIf { it.any { it.type == ElementType.image } }?.let {
      activity.doAsyncLogged(ImageSourceChangedAsync(p1))
    }
  }
}
