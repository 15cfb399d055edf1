package com.dorderio.app.utilities

import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import app.core.AppLogger
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/**
 * A [RequestBody] that streams [file] to the sink in chunks of 2048 bytes, storing the uploaded fraction in
 * [progress]. Writing stops early when [onProgress] returns false, in which case the upload is handled as
 * [FileUpload.CANCELED].
 *
 * @param file The file to write to the sink.
 * @param mediaType The content type of the file.
 */
internal class ProgressRequestBody(
    private val file: File,
    private val mediaType: String,
    private val fieldName: String,
    private val fileName: String,
    private val progress: Ref.FloatRef,
    private val tag: String,
    private val onProgress: ((progress: Float) -> Boolean)?,
    private val cancelled: Ref.BooleanRef,
    private val finished: Ref.BooleanRef,
    private val onResult: ((upload: FileUpload, error: String, tag: String, failedToCancel: Boolean) -> Unit)?
) : RequestBody() {
    override fun contentLength(): Long = file.length()

    override fun contentType(): MediaType? = mediaType.toMediaTypeOrNull()

    override fun writeTo(sink: BufferedSink) {
        // Stays true unless the loop reads to end of file, so a break on a false onProgress result
        // counts as premature.
        var endedPrematurely = true

        file.source().use { source ->
            var uploaded = 0L
            var read = source.read(sink.buffer, 2048)

            while (read != -1L) {
                uploaded += read

                // Fraction of the file sent so far, e.g. 4096 of 10240 bytes gives 0.4.
                progress.element = uploaded.toFloat() / contentLength()
                val percent = String.format(Locale.US, "%.2f", progress.element * 100)
                AppLogger.logVerbose("Upload progress: $percent% : $tag")
                // Each chunk is flushed before progress is reported, so the fraction follows what
                // was written to the sink.
                sink.flush()

                // onProgress is consulted only while the fraction is at most 1; past that, reading
                // continues without it.
                if (progress.element <= 1f && onProgress != null && !onProgress.invoke(progress.element))
                    break

                read = source.read(sink.buffer, 2048)
            }

            // -1 means end of file; any other value means the loop stopped because onProgress
            // returned false.
            endedPrematurely = read != -1L
        }

        if (endedPrematurely)
            handleInternalTransferState(
                cancelled,
                finished,
                tag,
                onResult,
                file,
                FileUpload.CANCELED,
                fieldName,
                fileName
            )
    }
}
