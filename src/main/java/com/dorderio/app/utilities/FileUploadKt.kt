/*
 * Uploads a local file to S3 through a POST policy signed by the backend "upload" request, and
 * switches to a direct multipart upload to another endpoint when signing fails. uploadFileToS3
 * derives the file name, key and public URL and copies files outside the temp content folder into
 * the cache. It then signs and posts, or refreshes the config and retries when no access key is
 * stored. Mutable Ref objects (fallbackInProgress, done, finished, callRef, progressValue) are
 * shared by the request bodies and callbacks, so the final state is reported once and the cached
 * copy is deleted afterwards. The remaining helpers map URLs for display, resolve MIME types,
 * classify timeouts and wrap files in HTML.
 */
@file:JvmName("FileUploadKt")

package com.dorderio.app.utilities

import android.content.Context
import com.dorderio.app.network.FirestarterK
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.isInTempContentFolder
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.toLowerCaseUs
import app.display.getPrefStringForKey
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.FloatRef
import kotlin.jvm.internal.Ref.ObjectRef
import app.core.AppLogger
import okhttp3.Call
import okhttp3.MultipartBody
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import app.dialogs.Hosts as ServerUrls
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.callbacks2.FallbackUploadCallback
import app.callbacks2.ProgressFileRequestBody
import app.display.cacheDirectory
import app.display.getDefaultPreferences
import app.display.getString
import app.display.putLong2
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/**
 * Formats the policy expiration as an ISO-8601 UTC timestamp with milliseconds and a literal Z
 * suffix.
 */
val utcDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

/**
 * Timeouts are detected on the exception or its direct cause. They record the current time under a
 * separate key for each upload path and are logged at level 5. Every other error is logged as an
 * error.
 */
fun reportUploadError(e: Exception, error: String, isFallback: Boolean) {
    // The two fragments join into either "Fallback upload failed…" or "Upload failed…", and the
    // original exception is kept as the cause.
    val uploadException = Exception((if (isFallback) "Fallback u" else "U") + "pload failed with error: $error", e)

    if (e.isTimeoutException || e.cause?.isTimeoutException == true) {
        getDefaultPreferences().putLong2(if (isFallback) "prefsKeyLastInternalTimeout" else "prefsKeyLastS3Timeout", System.currentTimeMillis())
        AppLogger.logThrowable(5, uploadException)
    } else
        AppLogger.logError(uploadException)
}

/**
 * Reports the fallback path's final state. The finished flag makes the first call win and turns
 * later calls into no-ops.
 */
fun handleFallbackTransferState(
    finished: BooleanRef,
    callRef: ObjectRef<Call?>,
    logPath: String,
    completion: ((FileUpload, String, String, Boolean) -> Unit)?,
    cachedFile: File,
    transferState: FileUpload,
    s3Url: String,
    s3Key: String
) {
    if (!finished.element) {
        // The flag is set before the completion runs, so a repeated report arriving meanwhile is
        // ignored.
        finished.element = true

        // Any non-completed state cancels the in-flight fallback call so it stops sending data.
        if (transferState != FileUpload.COMPLETED)
            callRef.element?.cancel()

        AppLogger.logInfo("Transfer state for $logPath: $transferState")

        if (transferState == FileUpload.FAILED)
            Analytics.logSimpleEvent("Fallback upload failed")

        // The last argument, true, tells the listener the result came from the fallback path.
        completion?.invoke(transferState, s3Url, s3Key, true)
        cachedFile.deleteCachedFile(logPath)
    }
}

/**
 * Reports the signed path's final state. It is suppressed once startFallbackUpload has set
 * fallbackInProgress, and after the first report.
 */
fun handleInternalTransferState(
    fallbackInProgress: BooleanRef,
    done: BooleanRef,
    logPath: String,
    completion: ((FileUpload, String, String, Boolean) -> Unit)?,
    cachedFile: File,
    transferState: FileUpload,
    s3Url: String,
    s3Key: String
) {
    if (!fallbackInProgress.element && !done.element) {
        done.element = true
        AppLogger.logInfo("Transfer state for $logPath: $transferState")
        // The last argument, false, marks the signed path.
        completion?.invoke(transferState, s3Url, s3Key, false)
        cachedFile.deleteCachedFile(logPath)
    }
}

/**
 * Posts the file as multipart form data to a fixed endpoint. The request body and
 * FallbackUploadCallback share the canceled flag and callRef.
 */
fun startFallbackUpload(
    fallbackInProgress: BooleanRef,
    s3Key: String,
    s3RelativeKey: String,
    s3Url: String,
    cachedFile: File,
    parentFolder: String,
    logPath: String,
    fileName: String,
    mimeType: String,
    s3Id: String,
    hash: String,
    projectId: String?,
    progressValue: FloatRef,
    progress: ((Float) -> Boolean)?,
    completion: ((FileUpload, String, String, Boolean) -> Unit)?,
    call: ObjectRef<Call?>
) {
    // Set first so that any later report from the signed attempt is dropped by
    // handleInternalTransferState.
    fallbackInProgress.element = true
    // Replaces a null listener with a no-op, so the body and callback always get a callable.
    val completion = completion ?: { _: FileUpload, _: String, _: String, _: Boolean -> }

    // Outside production and staging, the relative key is prefixed instead. For example,
    // "/docs/42/h-1000.pdf" becomes "virginia/docs/42/h-1000.pdf", and the URL is built on
    // inkiveHost.
    val uploadType = if (ServerUrls.isProduction || ServerUrls.isStaging) s3Key else "virginia${s3RelativeKey}"
    val preloadUrl = if (ServerUrls.isProduction || ServerUrls.isStaging) s3Url else "${ServerUrls.inkiveHost}$s3RelativeKey"
    // Captures the progress already reached by the signed attempt and hands it to the body as its
    // starting value.
    val progressStart = progressValue.element
    val fallbackUrl = if (ServerUrls.isProduction || ServerUrls.isStaging)
        "https://files.example/pdfandimage/versionphoto/directupload"
    else
        "https://admin.example/testing/versionphoto/directupload"
    val callRef = ObjectRef<Call?>()
    val canceled = BooleanRef()
    val request = Request.Builder().run {
        url(fallbackUrl)
        tag(uploadType)
        post(MultipartBody.Builder().run {
            setType(MultipartBody.FORM)
            // With no project id, the user hash is sent instead.
            addFormDataPart("project_id", projectId ?: hash)
            addFormDataPart("path", "$parentFolder/$s3Id")
            addFormDataPart(
                "userfile",
                fileName,
                ProgressFileRequestBody(
                    cachedFile,
                    mimeType,
                    preloadUrl,
                    uploadType,
                    progressStart,
                    logPath,
                    progress,
                    canceled,
                    callRef,
                    completion
                )
            )
            build()
        })
        build()
    }
    val client = FileUpload.getHttpClient()
    client.newCall(request).apply {
        enqueue(
            FallbackUploadCallback(
                logPath,
                preloadUrl,
                uploadType,
                canceled,
                callRef,
                completion,
                cachedFile,
                parentFolder
            )
        )
        // Stored after enqueue so the body and callback can cancel this call through callRef.
        callRef.element = this
    }
    // Cancels the signed call if one was started. When signing itself failed, callRef still holds
    // null and nothing happens.
    call.element?.cancel()
}

/**
 * Only http URLs in production or staging are rewritten. For example, "<inkiveHost>/pdf/a/b"
 * becomes ".../groove/a/b/pdf". Any other URL becomes "-URL hidden-", with a stored path appended
 * when one exists.
 */
val String.displayUrl get() =
    if (startsWith("http", true) && (ServerUrls.isProduction || ServerUrls.isStaging)) {
        when {
            startsWith("${ServerUrls.inkiveHost}/pdf/") ->
                "http://admin.example/dashboard/newadmin/webapp/groove/${substring("${ServerUrls.inkiveHost}/pdf/".length)}/pdf"
            startsWith("${ServerUrls.inkiveHost}/crash-screenshots/") ->
                "http://admin.example/dashboard/newadmin/webapp/groove/${substring("${ServerUrls.inkiveHost}/crash-screenshots/".length)}/log"
            else -> {
                // An empty lookup result yields the bare marker without a path.
                val urlHiddenPath = getPrefStringForKey("prefsKeyPdfFilePathForUrl_", this, prefs)

                if (urlHiddenPath.isNotEmpty()) "-URL hidden-:$urlHiddenPath"
                else "-URL hidden-"
            }
        }
    } else this

/**
 * Lowercasing first makes "PDF" and "pdf" resolve alike. Unknown extensions give null.
 */
val String.mimeTypeByExtension get() = AppConfig.mimeTypes[toLowerCaseUs()]

val String.mimeTypeOrDefault get() = mimeTypeByExtension ?: "application/octet-stream"

/**
 * UnknownHostException and any message containing "RequestTimeout" are counted as timeouts too.
 */
val Throwable.isTimeoutException get() = this is UnknownHostException
        || this is SocketTimeoutException
        || message?.contains("RequestTimeout") == true

fun File.deleteCachedFile(logPath: String) {
    // Deletes only when the parent path contains the cache directory path as a substring, so files
    // elsewhere are left alone.
    if ((parentFile?.path ?: "").contains(cacheDirectory.path)) {
        AppLogger.logInfo("REMOVING FILE: $logPath")
        deleteRecursively()
        parentFile?.run {
            // This return exits deleteCachedFile itself, not just the run block.
            if (!isDirectory) return

            // Clean parent if empty, too
            try {
                // File.delete removes a directory only when it is empty, so a shared cache folder
                // with other files stays in place.
                delete()
            } catch (e: Throwable) {
                AppLogger.logThrowable(3, e)
            }
        }
    }
}

/** Uploads [file] to [folder]; [file3Listener] hears the progress and the final URL. */
fun Context.uploadFile(file: File, folder: String, file3Listener: ((FileUpload, String, String, Boolean) -> Unit)? = null) =
    uploadFileToS3(file, folder, completion = file3Listener)

/**
 * Returns the public URL right away, before the upload ends, or null if copying to the cache
 * fails. The final state arrives later through completion.
 */
fun Context.uploadFileToS3(
    file: File,
    folder: String,
    logUrl: Boolean = true,
    confirmedExtension: String? = null,
    projectId: String? = null,
    bucket: String = ServerUrls.inkiveDomain,
    bucketIdent: String = if (ServerUrls.isProduction || ServerUrls.isStaging) "virginia" else "singapore",
    progress: ((Float) -> Boolean)? = null, // Return true to continue upload
    completion: ((FileUpload, String, String, Boolean) -> Unit)? = null
): String? {
    val s3Key = getDefaultPreferences().getString("s3_key")
    // The account id, not Context's own userId (the device user).
    val userId = com.dorderio.app.utilities.userId
    // An empty user id uploads under "guest".
    val s3Id = (userId.nullIfEmpty() ?: "guest")
    // Without a stored user_hash, a fresh UUID is used for this call.
    val prefix = getDefaultPreferences().getString("user_hash", UUID.randomUUID().toString())!!
    // For example, prefix "h", time 1000 and extension "jpg" give "h-1000.jpg". A
    // confirmedExtension overrides the file's own extension.
    val fileName = "$prefix-${System.currentTimeMillis()}${
        confirmedExtension
            ?.let { ".$it" }
            ?: if (!file.extension.isEmpty()) ".${file.extension}" else ""
    }"
    // If confirmedExtension has no known type, the file's extension is tried, then octet-stream.
    val mimeType = confirmedExtension?.mimeTypeByExtension ?: file.extension.mimeTypeOrDefault
    // getValue throws when bucketIdent has no format entry.
    val bucketFormat = AppConfig.bucketFormats.getValue(bucketIdent)
    val bucketBase = bucketFormat.format(bucket).let { it.substringBeforeLast('/') }
    val s3RelativeKey = "/$folder/$s3Id/$fileName" // path to file in S3
    val key = "${bucketFormat.format(bucket).let { it.substringAfterLast('/') }}$s3RelativeKey" // for upload API
    // Production or staging crash screenshots get a dashboard URL instead of the bucket URL.
    val s3Url = if (folder == "crash-screenshots" && (ServerUrls.isProduction || ServerUrls.isStaging))
        "http://admin.example/dashboard/newadmin/webapp/groove/$s3Id/$fileName/log"
    else
        "$bucketBase/$key"

    // Files outside the temp content folder are copied into the cache directory first
    val uploadFile = if (!file.isInTempContentFolder(null))
        try {
            // copyTo does not overwrite, so an existing cache file with the same name throws and
            // ends up here.
            file.copyTo(File(cacheDirectory, fileName))
        } catch (t: Throwable) {
            AppLogger.logError(t)

            if (completion != null) {
                // The failure is delivered through runAfterDelay rather than inline, so the caller
                // receives null before the listener runs.
                runAfterDelay(10L) {
                    completion(FileUpload.FAILED, s3Url, key, false)
                }
            }

            return null
        }
    else
        file
    // logUrl chooses whether log lines show the public URL or the local path.
    val logPath = if (logUrl) s3Url else uploadFile.path
    val progressValue = FloatRef()
    val fallbackInProgress = BooleanRef()

    if (!s3Key.isEmpty()) {
        val config = JSONObject()
        val expires: Calendar = Calendar.getInstance()

        // The signed policy expires one day from now.
        expires.add(Calendar.DAY_OF_YEAR, 1)

        config.put("expiration", utcDateFormat.format(expires.time))
        // These conditions mirror the form fields posted below, so any field changed in one place
        // must change in the other. Uploads are limited to 0–150,000,000 bytes.
        config.put("conditions", JSONArray()
                .put(JSONObject().put("bucket", bucket))
                .put(JSONObject().put("Content-Type", mimeType))
                .put(JSONObject().put("Cache-Control", "max-age=315360000"))
                .put(JSONObject().put("acl", "public-read"))
                .put(JSONObject().put("success_action_status", "200"))
                .put(JSONObject().put("key", key))
                .put(JSONArray().put("content-length-range").put(0).put(150000000))
        )

        val callRef = ObjectRef<Call?>()
        val done = BooleanRef()

        AppLogger.logInfo("Signing upload: $logPath")

        // Error display is turned off when a user is signed in.
        FirestarterK<JSONObject>(this, "upload", config.toRequestBody(), silent = isNotLoggedIn) {
            // A null result means signing failed. The fallback then starts with callRef still
            // empty.
            if (it.result == null) {
                AppLogger.logWarning("Could not sign upload, ${it.status}: $logPath")

                startFallbackUpload(fallbackInProgress, key, s3RelativeKey, s3Url, uploadFile, folder, logPath, fileName, mimeType, s3Id, prefix, projectId, progressValue, progress, completion, callRef)
            } else {
                // A listener returning false at 0 cancels the upload before any bytes are sent.
                if (progress != null && !progress(0f))
                    handleInternalTransferState(fallbackInProgress, done, logPath, completion, uploadFile, FileUpload.CANCELED, s3Url, key)
                else {
                    AppLogger.logInfo("Starting signed upload: $logPath")

                    val request = Request.Builder().run {
                        url(bucketBase)
                        tag(key)
                        post(MultipartBody.Builder().run {
                            setType(MultipartBody.FORM)
                            addFormDataPart("Content-Type", mimeType)
                            addFormDataPart("Cache-Control", "max-age=315360000")
                            addFormDataPart("acl", "public-read")
                            addFormDataPart("success_action_status", "200")
                            addFormDataPart("key", key)
                            addFormDataPart("AWSAccessKeyId", s3Key)
                            addFormDataPart("policy", it.result.getString("policy"))
                            addFormDataPart("signature", it.result.getString("signature"))
                            // The file part is added after every policy field, because S3 POST
                            // uploads ignore fields that follow the file.
                            addFormDataPart(
                                "file",
                                fileName,
                                ProgressRequestBody(
                                    uploadFile,
                                    mimeType,
                                    s3Url,
                                    key,
                                    progressValue,
                                    logPath,
                                    progress,
                                    fallbackInProgress,
                                    done,
                                    completion
                                )
                            )
                            build()
                        })
                        build()
                    }
                    val client = FileUpload.getHttpClient()
                    client.newCall(request).apply {
                        enqueue(
                            FileUploadCallback(
                                done,
                                logPath,
                                fallbackInProgress,
                                key,
                                s3RelativeKey,
                                s3Url,
                                uploadFile,
                                folder,
                                fileName,
                                mimeType,
                                s3Id,
                                prefix,
                                projectId,
                                progressValue,
                                progress,
                                completion,
                                callRef
                            )
                        )
                        // Stored after enqueue so startFallbackUpload can cancel this call.
                        callRef.element = this
                    }
                }
            }
        }
    } else {
        // No S3 access key yet: refresh the config and retry if it now has one
        fetchConfig {
            // The copy is removed because the retry makes its own copy under a new timestamped
            // name.
            if (uploadFile != file)
                uploadFile.deleteCachedFile(logPath)
            if (it.result?.has("s3_key") == true)
                // Retries with the original file and the same options.
                uploadFileToS3(file, folder, logUrl, confirmedExtension, projectId, bucket, bucketIdent, progress, completion)
            else {
                // A null result is not logged here; only a config that arrived without the key is.
                if (it.result != null)
                    AppLogger.logError(Exception("Unable to upload file, S3 access key missing from config!"))
                if (completion != null) {
                    runAfterDelay(10L) {
                        completion(FileUpload.FAILED, s3Url, key, false)
                    }
                }
            }
        }
    }

    // On the refresh path this URL can differ from the one the retry actually uses, since the
    // retry builds a new file name.
    return s3Url
}

/**
 * Writes the file's bytes between "<!DOCTYPE html><body>" and "</body>" into a same-named file in
 * temp_content_uri_folder, replacing any earlier copy. On any error it returns the original file.
 */
fun File.wrapFileInHtml(): File {
    val tempDir = File(cacheDirectory, "temp_content_uri_folder").also {
        it.mkdirs()
    }

    return try {
        File(tempDir, name).also {
            it.delete()

            FileOutputStream(it).use { output ->
                output.write("<!DOCTYPE html><body>".toByteArray(Charsets.UTF_8))
                FileInputStream(this).use { input -> input.copyTo(output) }
                output.write("</body>".toByteArray(Charsets.UTF_8))
            }
        }
    } catch (t: Throwable) {
        AppLogger.logError(t)
        this
    }
}

/**
 * Function form of displayUrl with the same result.
 */
fun String.toDisplayUrl(): String = displayUrl
