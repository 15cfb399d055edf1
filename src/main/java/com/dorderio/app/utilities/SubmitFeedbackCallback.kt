/*
 * Handles the first feedback response: it reads the ticket id, works out the two rolling log files
 * and hands everything to SubmitFeedbackAsync through doAsyncLogged, keeping uploads and sending
 * off the caller. Its companion putFallbackUrl is the step shared by all four upload listeners.
 */
package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.optStringOrNull
import app.network.NetworkResult
import org.json.JSONObject
import java.io.File
import java.util.Locale

class SubmitFeedbackCallback(
    private val context: Context,
    private val subscribed: Boolean,
    private val type: Support,
    private val joData: JSONObject,
    private val email: String?,
    private val screenshot: File?,
    private val log: File?,
    private val externalTimeout: Boolean,
    private val externalPingUrl: String,
    private val internalTimeout: Boolean,
    private val internalPingUrl: String,
    private val weBrandTimeout: Boolean,
    private val cloudFrontTimeout: Boolean,
    private val s3Timeout: Boolean,
    private val joParams: JSONObject,
    private val subject: String?,
    private val comment: String?
) : (NetworkResult<JSONObject>) -> Unit {

    override fun invoke(response: NetworkResult<JSONObject>) {
        // ticketId is null when the response has no result, which sends SubmitFeedbackAsync down a
        // fallback route.
        val ticketId = response.result?.optStringOrNull("ticket_id")
        // %g in the log path pattern becomes %d and is formatted with 0 here and 1 for the older
        // file, e.g. "log%g.txt" gives "log0.txt" and "log1.txt"; Locale.US keeps the digits
        // ASCII.
        val recentLogFile = context.getFeedbackLogPath().replace("%g", "%d").format(Locale.US, 0).let { File(it) }
        val olderLogFile = context.getFeedbackLogPath().replace("%g", "%d").format(Locale.US, 1).let { File(it) }
        // The fallback-to-premium flag is true for subscribers and for any PURCHASE request.
        val doSubmitFallback = subscribed || type == Support.PURCHASE

        context.doAsyncLogged(SubmitFeedbackAsync(
            joData,
            email,
            screenshot,
            context,
            "crash-screenshots",
            log,
            recentLogFile,
            olderLogFile,
            externalTimeout,
            externalPingUrl,
            internalTimeout,
            internalPingUrl,
            weBrandTimeout,
            cloudFrontTimeout,
            s3Timeout,
            response,
            joParams,
            type,
            subject,
            comment,
            doSubmitFallback,
            ticketId
        ))
    }

    companion object {
        fun putFallbackUrl(
            joData: JSONObject,
            context: Context,
            ticketId: String?,
            joParams: JSONObject,
            type: Support,
            sendFallbackToPremium: Boolean,
            status: FileUpload,
            url: String,
            done: Boolean,
            key: String
        ) {
            // Only a finished upload with status COMPLETED is recorded; other calls are ignored.
            // The URL then overwrites the value under key and a note "FALLBACK key: url" is sent
            // to the ticket.
            if (done && status == FileUpload.COMPLETED) {
                joData.put(key, url)
                submitTicketOrNote(context, ticketId, joData, joParams, "FALLBACK $key: $url", type, sendFallbackToPremium = sendFallbackToPremium)
            }
        }
    }
}
