/*
 * Upload listener for the feedback screenshot: each callback goes to putFallbackUrl with the key
 * screenshot, so a completed upload's URL replaces the earlier value in joData and is sent to the
 * ticket as a note.
 */
package com.dorderio.app.utilities

import android.content.Context
import org.json.JSONObject

class SubmitFeedbackScreenshotListener(
    private val joData: JSONObject,
    private val context: Context,
    private val ticketId: String?,
    private val joParams: JSONObject,
    private val type: Support,
    private val sendFallbackToPremium: Boolean
) : (FileUpload, String, String, Boolean) -> Unit {
    /**
     * Every callback is forwarded as is; putFallbackUrl acts only on the final COMPLETED one.
     */
    override fun invoke(status: FileUpload, url: String, size: String, done: Boolean) =
        SubmitFeedbackCallback.putFallbackUrl(
            joData,
            context,
            ticketId,
            joParams,
            type,
            sendFallbackToPremium,
            status,
            url,
            done,
            "screenshot"
        )
}
