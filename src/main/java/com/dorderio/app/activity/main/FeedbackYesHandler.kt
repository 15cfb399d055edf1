/*
 * Handles the yes choice of the attach prompt. It sends the feedback form through
 * FeedbackSubmitHandler.sendFeedback with logFile attached, along with the same reason, data, page
 * id and error.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import java.io.File
import org.json.JSONObject

class FeedbackYesHandler(private val logFile: File, private val activity: DesignEditorActivity, private val reason: String?, private val joData: JSONObject?, private val pageId: Long, private val error: String?) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        FeedbackSubmitHandler.sendFeedback(activity, reason, joData, pageId, error, logFile)
    }
}
