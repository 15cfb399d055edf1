/*
 * Builds the attach-design-info prompt. Yes and no both send feedback with the same reason, data,
 * page id and error. The only difference is that yes attaches logFile and no sends none.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AlertBuilder
import com.dorderio.invitations.R
import java.io.File
import org.json.JSONObject

class FeedbackDialogBuilder(private val logFile: File, private val activity: DesignEditorActivity, private val reason: String?, private val joData: JSONObject?, private val pageId: Long, private val error: String?) : (AlertBuilder<*>) -> Unit {
    override fun invoke(b: AlertBuilder<*>) {
        b.positiveButton(R.string.yes, FeedbackYesHandler(logFile, activity, reason, joData, pageId, error))

        b.negativeButton(R.string.no, FeedbackNoHandler(activity, reason, joData, pageId, error))
    }
}
