/*
 * Writes the editor's log JSON string to a file and sends it with a feedback form for the current
 * page. Files over half a megabyte first go through a consent prompt from FeedbackDialogBuilder.
 * Its buttons call back into sendFeedback with or without the file. Smaller files are attached
 * directly.
 */
package com.dorderio.app.activity.main

import android.text.format.Formatter
import com.dorderio.app.utilities.Support
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.invitations.R
import app.model.Page
import app.core.AppLogger
import app.display.ResourceHelper
import java.io.File
import java.io.IOException
import org.json.JSONObject

class FeedbackSubmitHandler(private val activity: DesignEditorActivity, private val reason: String?, private val joData: JSONObject?, private val error: String?) : (String) -> Unit {
    override fun invoke(logJsonString: String) {
        val a = activity
        var page: Page? = null
        val pages = a.project?.pages
        if (pages != null)
            // currentPage is 1-based, so page 1 maps to index 0. An out-of-range page gives null
            // instead of throwing.
            page = pages.getOrNull(a.currentPage - 1)

        // Without a matching page, the page number itself serves as the id; for example, page 3
        // gives 3.
        val pageId = page?.id ?: a.currentPage.toLong()

        val logFile = File(ResourceHelper.externalDirectory, "persistSvg.html")
        try {
            logFile.outputStream().use {
                it.write(logJsonString.toByteArray())
                it.flush()
            }
        } catch (e: IOException) {
            // A failed write is only logged, and the flow continues with whatever the file holds.
            AppLogger.logThrowable(4, e)
        }

        val fileSize = Formatter.formatShortFileSize(a, logFile.length())

        // Attaching more than half a megabyte needs the user's consent
        if (logFile.length() / 1024f / 1024f > 0.5) {
            // For example, 614400 bytes is about 0.59 MB and shows the prompt, while 409600 bytes
            // is about 0.39 MB and is sent directly.
            a.createAlertCompatWithMessage(
                    ResourceHelper.getStringWithArgs(R.string.would_you_like_to_attach_the_design_info_incurring_s_q, fileSize),
                    ResourceHelper.getString(R.string.attach_design_info_q),
                    FeedbackDialogBuilder(logFile, a, reason, joData, pageId, error)
                ).showAlertWithButtonDescriptions()
        } else {
            sendFeedback(a, reason, joData, pageId, error, logFile)
        }
    }

    companion object {
        /**
         * A reason of bad_pdf files the feedback as Support.UNHAPPY, and any other reason,
         * including null, as Support.LIVE_BUG. The file is null when no log is attached.
         */
        fun sendFeedback(activity: DesignEditorActivity, reason: String?, joData: JSONObject?, pageId: Long, error: String?, file: File? = null) {
            activity.showFeedbackFormAppendingData(
                if (reason == "bad_pdf") Support.UNHAPPY else Support.LIVE_BUG,
                true,
                log = file,
                append = FeedbackJsonBuilder(joData, activity, pageId, reason, error)
            )
        }
    }
}
