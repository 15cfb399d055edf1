/*
 * Finishes a feedback submission in a background context: it adds the email, uploads each
 * attachment file that exists and stores what uploadFile returns under its key, lists endpoints
 * that timed out, then picks how to send. Each upload gets a listener that writes the final URL
 * into the same joData once the upload completes and sends a follow-up through submitTicketOrNote.
 * The response decides the route: a status of 300 or more goes to submitFallback, a ticket id
 * sends the data as text to that ticket, and anything else is logged and falls back.
 */
package com.dorderio.app.utilities

import app.callbacks2.Analytics
import android.content.Context
import app.dialogs.Hosts as ServerUrls
import app.core.logError
import app.network.NetworkResult
import org.json.JSONObject
import java.io.File

class SubmitFeedbackAsync(
    private val joData: JSONObject,
    private val email: String?,
    private val screenshot: File?,
    private val context: Context,
    private val folder: String,
    private val log: File?,
    private val recent: File,
    private val older: File,
    private val externalTimeout: Boolean,
    private val externalPingUrl: String,
    private val internalTimeout: Boolean,
    private val internalPingUrl: String,
    private val weBrandTimeout: Boolean,
    private val cloudFrontTimeout: Boolean,
    private val s3Timeout: Boolean,
    private val response: NetworkResult<JSONObject>,
    private val joParams: JSONObject,
    private val type: Support,
    private val subject: String?,
    private val comment: String?,
    private val sendFallbackToPremium: Boolean,
    private val ticketId: String?
) : (org.jetbrains.anko.AnkoAsyncContext<Context>) -> Unit {

    /**
     * joData is shared with every upload listener, so keys put here and keys put later by
     * listeners land in the same object.
     */
    override fun invoke(ak: org.jetbrains.anko.AnkoAsyncContext<Context>) {
        joData.put("email", email)

        if (screenshot?.exists() == true) {
            joData.put(
                "screenshot",
                context.uploadFile(
                    screenshot,
                    folder,
                    file3Listener = SubmitFeedbackScreenshotListener(
                        joData,
                        context,
                        ticketId,
                        joParams,
                        type,
                        sendFallbackToPremium
                    )
                )
            )
        }

        if (log?.exists() == true) {
            joData.put(
                "editorLog",
                context.uploadFile(
                    log,
                    folder,
                    file3Listener = SubmitFeedbackEditorLogListener(
                        joData,
                        context,
                        ticketId,
                        joParams,
                        type,
                        sendFallbackToPremium
                    )
                )
            )
        }

        // Both rolling logs are wrapped with wrapFileInHtml before upload, while the screenshot
        // and editor log are sent unchanged.
        if (recent.exists()) {
            joData.put(
                "rollingLogRecent",
                context.uploadFile(
                    recent.wrapFileInHtml(),
                    folder,
                    file3Listener = SubmitFeedbackRecentLogListener(
                        joData,
                        context,
                        ticketId,
                        joParams,
                        type,
                        sendFallbackToPremium
                    )
                )
            )
        }

        if (older.exists()) {
            joData.put(
                "rollingLogOlder",
                context.uploadFile(
                    older.wrapFileInHtml(),
                    folder,
                    file3Listener = SubmitFeedbackOlderLogListener(
                        joData,
                        context,
                        ticketId,
                        joParams,
                        type,
                        sendFallbackToPremium
                    )
                )
            )
        }

        // Report every endpoint that timed out now or within the last five minutes
        val timeouts = mutableListOf<String>()

        // An endpoint counts when flagged for this submission or when the time stored under its
        // preference key is under 300,000 ms old; e.g. 240,000 ms counts, 360,000 does not.
        if (externalTimeout || elapsedMillisSince(prefsKey = "prefsKeyLastExternalTimeout", now = System.currentTimeMillis()) < 5 * 60 * 1000)
            timeouts += externalPingUrl

        if (internalTimeout || elapsedMillisSince(prefsKey = "prefsKeyLastInternalTimeout", now = System.currentTimeMillis()) < 5 * 60 * 1000)
            timeouts += internalPingUrl

        if (weBrandTimeout || elapsedMillisSince(prefsKey = "prefsKeyLastWeBrandTimeout", now = System.currentTimeMillis()) < 5 * 60 * 1000)
            timeouts += ServerUrls.webrandUrl

        if (cloudFrontTimeout || elapsedMillisSince(prefsKey = "prefsKeyLastCloudFrontTimeout", now = System.currentTimeMillis()) < 5 * 60 * 1000)
            timeouts += "CloudFront"

        if (s3Timeout || elapsedMillisSince(prefsKey = "prefsKeyLastS3Timeout", now = System.currentTimeMillis()) < 5 * 60 * 1000)
            timeouts += "S3"

        // The key is left out when nothing timed out; joinToString separates entries with ", ",
        // e.g. "CloudFront, S3".
        if (timeouts.isNotEmpty())
            joData.put("timeouts", timeouts.joinToString())

        // Order matters: an error status sends the fallback even when a ticket id came back.
        when {
            response.status >= 300 ->
                submitFallback(context, joData, joParams, type, subject, comment, sendFallbackToPremium)

            ticketId != null -> {
                // Flattens joData into one "key: value" line per key, which becomes the text sent
                // with the ticket.
                val txt = buildString {
                    joData.keys().forEach {
                        append("$it: ${joData[it]}")
                        append('\n')
                    }
                }

                submitTicketOrNote(
                    context,
                    ticketId,
                    joData,
                    joParams,
                    txt,
                    type,
                    subject,
                    comment,
                    sendFallbackToPremium
                )
            }

            else -> {
                // A status below 300 without a ticket id is logged with the status and result
                // before falling back.
                logError(Exception("Failed to parse ticket data: ${response.status}, ${response.result}"))
                submitFallback(context, joData, joParams, type, subject, comment, sendFallbackToPremium)
            }
        }
    }
}
