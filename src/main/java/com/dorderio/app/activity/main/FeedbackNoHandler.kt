/*
 * Handles the no choice of the attach prompt. It sends the feedback form through
 * FeedbackSubmitHandler.sendFeedback with the default null file, so no log is attached.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import org.json.JSONObject

class FeedbackNoHandler(private val activity: DesignEditorActivity, private val reason: String?, private val joData: JSONObject?, private val pageId: Long, private val error: String?) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        FeedbackSubmitHandler.sendFeedback(activity, reason, joData, pageId, error)
    }
}
