package com.dorderio.app.utilities

import com.dorderio.app.network.formatAsPreHtml
import java.io.File
import java.io.IOException
import kotlin.jvm.internal.Ref
import app.core.AppLogger
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * OkHttp callback for an upload call. A successful response reports FileUpload.COMPLETED. A
 * failure or unsuccessful response falls back to startFallbackUpload with the same parameters,
 * unless the upload was cancelled.
 */
internal class FileUploadCallback(
    private val cancelled: Ref.BooleanRef,
    private val logPath: String,
    private val finished: Ref.BooleanRef,
    private val fileName: String,
    private val fieldName: String,
    private val tag: String,
    private val file: File,
    private val mediaType: String,
    private val url: String,
    private val headerName: String,
    private val headerValue: String,
    private val extra: String,
    private val extraValue: String?,
    private val progress: Ref.FloatRef,
    private val onProgress: ((progress: Float) -> Boolean)?,
    private val onResult: ((upload: FileUpload, error: String, tag: String, failedToCancel: Boolean) -> Unit)?,
    private val call: Ref.ObjectRef<Call?>
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // Cancelling an OkHttp call also ends here with an IOException; in that case nothing is
        // reported or retried.
        if (!cancelled.element) {
            reportUploadError(e, logPath, false)

            // Passes this.call, the shared reference, rather than the call given to this method.
            startFallbackUpload(
                finished,
                fileName,
                fieldName,
                tag,
                file,
                mediaType,
                logPath,
                url,
                headerName,
                headerValue,
                extra,
                extraValue,
                progress,
                onProgress,
                onResult,
                this.call
            )
        }
    }

    override fun onResponse(call: Call, response: Response) {
        val success = response.isSuccessful

        // A cancelled upload is ignored whatever the response status.
        if (!cancelled.element && success)
            handleInternalTransferState(finished, cancelled, logPath, onResult, file, FileUpload.COMPLETED, tag, fileName)
        else if (!cancelled.element) {
            // The response body is read here only for the log message; string() consumes it.
            AppLogger.logError(Exception(
                "Upload failed with error, ${response.code} for $logPath: ${response.body?.string().formatAsPreHtml()}"
            ))

            startFallbackUpload(
                finished,
                fileName,
                fieldName,
                tag,
                file,
                mediaType,
                logPath,
                url,
                headerName,
                headerValue,
                extra,
                extraValue,
                progress,
                onProgress,
                onResult,
                this.call
            )
        }

        response.close()
    }
}
