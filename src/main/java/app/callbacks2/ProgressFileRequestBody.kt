/*
 * Provides an OkHttp request body that copies a file to the sink 2048 bytes at a time, flushing
 * after each read and reporting cumulative progress. Progress is scaled into the range from
 * progressOffset to 1, so an upload can continue a bar that is already partly filled. When the
 * callback returns false, the copy stops and handleFallbackTransferState is called with
 * FileUpload.CANCELED, the shared canceled flag and the call reference.
 */
package app.callbacks2

import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.handleFallbackTransferState
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref
import app.core.logDebug
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Streams [file] in chunks, reporting progress and stopping when the progress callback returns false. */
class ProgressFileRequestBody(
    private val file: File,
    private val mediaType: String,
    private val uploadUrl: String,
    private val uploadType: String,
    private val progressOffset: Float,
    private val progressTag: String,
    private val progressCallback: ((Float) -> Boolean)?,
    private val canceled: Ref.BooleanRef,
    private val call: Ref.ObjectRef<Call?>,
    private val uploadCallback: (FileUpload, String, String, Boolean) -> Unit
) : RequestBody() {
    override fun contentLength() = file.length()
    override fun contentType() = mediaType.toMediaTypeOrNull()

    override fun writeTo(sink: BufferedSink) {
        val offset = progressOffset
        val tag = progressTag
        val callback = progressCallback

        var erred = false
        file.source().use { source ->
            var uploaded = 0L
            var read = source.read(sink.buffer, 2048)
            while (read != -1L) {
                uploaded += read
                // Example: with offset 0.5 and 1024 of 4096 bytes sent, the result is 0.5 * 0.25 +
                // 0.5 = 0.625. For an empty file the first read returns -1, so this line is never
                // reached.
                val progress = (1 - offset) * uploaded / contentLength() + offset

                val msg = "%.2f".format(Locale.US, 100 * progress).let { "$it% : $tag" }

                logDebug("Fallback upload progress: $msg")
                sink.flush()

                // With a null callback the whole file is always sent. Otherwise a false return
                // stops reading, with part of the file already flushed.
                if (callback == null || callback(progress)) {
                    read = source.read(sink.buffer, 2048)
                } else {
                    erred = true
                    break
                }
            }
        }

        if (erred) {
            handleFallbackTransferState(
                canceled, call, progressTag, uploadCallback, file,
                FileUpload.CANCELED, uploadUrl, uploadType
            )
        }
    }
}
