/*
 * Handles the reply to a fallback file upload over OkHttp. Every outcome ends in
 * handleFallbackTransferState with the shared cancelled flag and call reference. Network errors,
 * failed status codes, empty bodies, non-JSON bodies and JSON without a key report FAILED with the
 * original url and key. A JSON body with a non-empty key reports COMPLETED with a url rebuilt
 * around that key. Each failure is logged, with the body formatted by formatAsPreHtml.
 */
package app.callbacks2

import app.dialogs.ServerUrls
import app.core.logError
import com.dorderio.app.network.formatAsPreHtml
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.handleFallbackTransferState
import com.dorderio.app.utilities.reportUploadError
import com.dorderio.app.utilities.toDisplayUrl
import kotlin.jvm.internal.Ref
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

class FallbackUploadCallback(
    val fileName: String,
    val url: String,
    val key: String,
    val cancelled: Ref.BooleanRef,
    val call: Ref.ObjectRef<Call?>,
    val callback: (FileUpload, String, String, Boolean) -> Unit,
    val file: File,
    val folder: String
) : Callback {
    /**
     * No response exists here, so the error goes to reportUploadError instead of logError;
     * this.call is the shared reference, not the call parameter.
     */
    override fun onFailure(call: Call, e: IOException) {
        reportUploadError(e, fileName, true)
        handleFallbackTransferState(
            cancelled, this.call,
            fileName, callback, file, FileUpload.FAILED, url, key
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read once, since an OkHttp body can be consumed only once, and the same
        // string feeds every log message below.
        val bodyString = response.body?.string()

        if (!response.isSuccessful) {
            logError(
                Exception(
                    "Fallback upload failed with error, " +
                        "${response.code} for $fileName: ${bodyString.formatAsPreHtml()}"
                )
            )
            handleFallbackTransferState(
                cancelled, this.call,
                fileName, callback, file, FileUpload.FAILED, url, key
            )
        } else if (bodyString.isNullOrEmpty()) {
            // Reached only with a success code; the message tells a null body from an empty one.
            logError(
                Exception(
                    "Fallback upload failed with error, " +
                        "${if (bodyString == null) "null" else "empty"} response body " +
                        "for $fileName: ${bodyString.formatAsPreHtml()}"
                )
            )
            handleFallbackTransferState(
                cancelled, this.call,
                fileName, callback, file, FileUpload.FAILED, url, key
            )
        } else {
            try {
                val json = JSONObject(bodyString)
                // optString returns an empty string when "key" is absent, so a missing key and an
                // empty one both fail.
                val newKey = json.optString("key")
                if (newKey.isNotEmpty()) {
                    // Swaps the last path segment for the new key: .../uploads/old.png with key
                    // abc9 becomes .../uploads/abc9. A url with no '/' stays unchanged.
                    var url = this.url.replaceAfterLast('/', newKey)
                    if (folder == "crash-screenshots") {
                        url = url.toDisplayUrl()
                    }

                    Analytics.logSimpleEvent("Fallback upload")
                    handleFallbackTransferState(
                        cancelled, this.call,
                        fileName, callback, file, FileUpload.COMPLETED, url, newKey
                    )
                } else {
                    logError(
                        Exception(
                            "Fallback upload failed with error, " +
                                "no key for $fileName: ${bodyString.formatAsPreHtml()}"
                        )
                    )
                    handleFallbackTransferState(
                        cancelled, this.call,
                        fileName, callback, file, FileUpload.FAILED, url, key
                    )
                }
            } catch (e: JSONException) {
                // Thrown by the JSONObject constructor when the body does not parse as a JSON
                // object.
                logError(
                    Exception(
                        "Fallback upload failed with error, " +
                            "body is not a json for $fileName: ${bodyString.formatAsPreHtml()}"
                    )
                )
                handleFallbackTransferState(
                    cancelled, this.call,
                    fileName, callback, file, FileUpload.FAILED, url, key
                )
            }
        }
    }
}
