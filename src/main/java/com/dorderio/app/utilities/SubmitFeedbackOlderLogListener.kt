/*
 * Upload listener for the older rolling log: every callback goes to putFallbackUrl with the key
 * rollingLogOlder, so a completed upload's URL replaces the value uploadFile returned and is sent
 * as a note.
 */
package com.dorderio.app.utilities

import android.content.Context
import org.json.JSONObject

class SubmitFeedbackOlderLogListener(
    private val joData: JSONObject,
    private val context: Context,
    private val ticketId: String?,
    private val joParams: JSONObject,
    private val type: Support,
    private val sendFallbackToPremium: Boolean
) : (FileUpload, String, String, Boolean) -> Unit {
    /**
     * Filtering on done and COMPLETED happens in putFallbackUrl, so intermediate callbacks arrive
     * here and are dropped there.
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
            "rollingLogOlder"
        )
}
