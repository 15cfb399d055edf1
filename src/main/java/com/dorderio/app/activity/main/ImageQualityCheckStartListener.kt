/*
 * Handles the start of the editor's image quality check: within the IMAGES print step it sets
 * elementDragging, clears the action status and posts a start event; otherwise it resets the
 * IMAGES step state and logs an error.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.activity.main.DesignEditorActivity.PrintStep.IMAGES
import com.dorderio.app.model.Event
import app.core.AppLogger
import org.json.JSONArray
import org.json.JSONObject

internal class ImageQualityCheckStartListener(private val activity: DesignEditorActivity) : Function3<JSONObject?, JSONArray?, String?, Unit> {
  override fun invoke(p1: JSONObject?, p2: JSONArray?, p3: String?) {
    if (activity.printStep == IMAGES) {
      activity.elementDragging = true
      activity.setActionStatus(null)
      Event("cmdCheckImageQualityStarted").post(0L)
    } else {
      activity.setPrintStepState(IMAGES, true)
      AppLogger.logError(Exception("Received design.image.checkQuality.start outside image quality check"))
    }
  }
}
