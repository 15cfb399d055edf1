/*
 * Resolves a file from an Intent and uploads it, showing progress notifications and remembering
 * the resulting URL in SharedPreferences. handleIntent first calls getFileFromIntent, which picks
 * a previously recorded local path for an http item, a direct file path, or a copy of the Intent's
 * data placed in tempFolder. It then calls uploadFile, which skips the upload when a URL is
 * already stored for the path, unless replace is set. Cancellation is keyed by path and checked
 * before, during and after the upload. The stored keys link path to URL, URL to name and URL to
 * local path, and getFileFromIntent reads the last of these back.
 */
package com.dorderio.app.network

import android.content.Intent
import android.content.SharedPreferences
import app.callbacks2.Analytics
import app.core.AppLogger
import app.display.ResourceHelper
import app.display.getStoredString
import app.display.openEditor
import app.display.putObjectDefault
import com.dorderio.core.util.StringFormatter
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.upload
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.invitations.R
import java.io.File
import org.jetbrains.anko.runOnUiThread

/**
 * @param finishedKey A key to use for posting an event when an upload is finished.
 */
open class FileUploadService(
        command: String? = null,
        progressKey: String? = "cmdFileUploadProgress",
        finishedKey: String? = "cmdFileUploaded",
        cancelKey: String? = "cmdFileUploadFail"
) : FileNotificationService(command, progressKey, finishedKey, cancelKey) {

    /**
     * Passed to upload as uploadAllowed on every call; subclasses may override it.
     */
    open val isUploadAllowed = true

    override val uploadTitle get() = ResourceHelper.getString(R.string.uploading)

    /**
     * Reads the parent's uploadTitle, not the override above, so the footer can differ from the
     * uploading title.
     */
    override val uploadFooter get() = super.uploadTitle

    /**
     * Destination folder that fileFrom copies Intent data into.
     */
    open val tempFolder: File get() = File(ResourceHelper.cacheDirectory, "temp_content_uri_folder")

    /**
     * Passed to fileFrom as deleteExistingFiles.
     */
    open fun shouldCopyToTemp() = false

    /**
     * True when the upload of uri was cancelled; its state is then cleaned up.
     */
    fun checkCanceled(uri: String) = cancelUpload(uri)

    /**
     * The path acts as the key for notifications, cancellation and stored URLs. onSuccess runs
     * only for a cached URL or a completed, uncancelled upload; a missing file and a failed upload
     * show a message instead.
     */
    fun uploadFile(
            intent: Intent,
            file: File?,
            path: String = file?.path ?: "",
            prefs: SharedPreferences = getPrefs(),
            name: String = file?.name ?: "",
            pathSuffix: String? = null,
            folder: String = "files",
            replace: Boolean = false,
            onSuccess: (url: String) -> Unit
    ) {
        // Clears any earlier notification for this path before a new attempt.
        cancelNotification(path)

        AppLogger.logInfo("About to upload $path")

        if (checkCanceled(path)) return

        when {
            file == null || !file.exists() -> {
                AppLogger.logInfo("File is missing")
                iToastRes(R.string.the_selected_file_seems_to_be_missing)
                notifyMessage(null, path)
            }
            // Cache hit: onSuccess gets the stored URL at once, with no upload or notification.
            !replace && StringFormatter.containsPref("prefsKeyUrlForPath_", path, prefs) -> {
                AppLogger.logInfo("Already uploaded")

                onSuccess(prefs.getStoredString("prefsKeyUrlForPath_$path"))
            }
            else -> {
                val progressText = ResourceHelper.getStringWithArgs(R.string.uploading_s, name)

                val notificationBuilder = buildUploadNotification(path, progressText, uploadPercentage = 0, ongoing = true, showProgress = true)
                // Only refresh the notification when the whole percentage changes
                var lastPercentage = -1
                // The progress lambda returns false once the path is cancelled, which tells upload
                // to stop. For example, progress 0.427 gives 42 and rebuilds the notification,
                // while a later 0.429 also gives 42 and is skipped.
                upload(file, folder, uploadAllowed = isUploadAllowed, name = pathSuffix, onUploadProgress = { progress ->
                    val percentage = (progress * 100).toInt()
                    if (percentage != lastPercentage) {
                        buildUploadNotification(path, progressText, uploadPercentage = percentage, autoCancel = false,
                                showProgress = true, showText = true, builder = notificationBuilder)

                        lastPercentage = percentage
                    }

                    !isUploadCanceled(path)
                }) { state, url, _, _ ->
                    when (state) {
                        FileUpload.COMPLETED -> {
                            // Checked again because a cancel can arrive between the last progress
                            // callback and completion.
                            if (!checkCanceled(path)) {
                                val editor = prefs.openEditor()
                                // The name is recorded only when at least one of the event keys is
                                // non-null.
                                if (progressKey != null || finishedKey != null || cancelKey != null)
                                    editor.putString("prefsKeyNameForUrl_$url", name)

                                // Keeps the first local path recorded for a URL and does not
                                // overwrite it.
                                if (!StringFormatter.containsPref("prefsKeyPdfFilePathForUrl_", url, prefs))
                                    editor.putString("prefsKeyPdfFilePathForUrl_$url", path)

                                editor.putString("prefsKeyUrlForPath_$path", url)
                                // Written synchronously so the stored values are in place before
                                // onSuccess runs.
                                editor.commit()
                                cancelNotification(path)
                                onSuccess(url)
                            }
                        }
                        // Unlike the missing-file case, the Intent is passed along with the
                        // failure message.
                        FileUpload.FAILED -> notifyMessage(intent, path)
                        FileUpload.CANCELED -> checkCanceled(path)
                        else -> { /* Do nothing */ }
                    }
                }
            }
        }
    }

    /**
     * Tries the sources in order and calls callback with null when none yields a file.
     */
    fun getFileFromIntent(intent: Intent, userPrefs: SharedPreferences = getPrefs(), callback: (File?) -> Unit) {
        val uri = intent.getStringExtra("item")?.nullIfEmpty()

        val pathIfLocalFile = when {
            // For an http item, looks up the local path stored under the same key prefix that
            // uploadFile writes.
            uri != null && AppLogger.startsWithHttp(uri) -> File(Analytics.readPref("prefsKeyPdfFilePathForUrl_", uri, userPrefs))
            else -> null
        }

        val data = intent.data

        when {
            pathIfLocalFile?.exists() == true ->
                callback(pathIfLocalFile)
            uri != null && File(uri).exists() ->
                callback(File(uri))
            data != null -> {
                val path = data.path

                if (path?.isNotEmpty() == true) {
                    val fileName = File(path).name

                    // Keyed by uri when present, otherwise by the data path, the same key used for
                    // the cancellation check below.
                    val notificationBuilder = buildUploadNotification(uri
                            ?: path, ResourceHelper.getStringWithArgs(R.string.fetching_file_s, fileName),
                            uploadPercentage = 0, ongoing = true, showProgress = true)

                    // acquiredFileName rewrites the notification once the real file name is known.
                    fileFrom(intent, tempFolder, deleteExistingFiles = shouldCopyToTemp(), acquiredFileName = {
                        buildUploadNotification(uri
                                ?: path, ResourceHelper.getStringWithArgs(R.string.fetching_file_s, it),
                                uploadPercentage = 0, ongoing = true, showProgress = true, showText = true, builder = notificationBuilder)
                    }) { file, name ->
                        if (!checkCanceled(uri ?: path)) {
                            // Records the name fileFrom reports, keyed by the data path.
                            userPrefs.putObjectDefault("prefsKeyOriginalPathForPath_$path", name)

                            callback(file)
                        }
                    }
                } else
                    callback(null)
            }
            else ->
                callback(null)
        }
    }

    /**
     * Chains the resolver and the uploader. On success it reports the URL, then posts the finished
     * event on the UI thread when finishedKey is set.
     */
    override fun handleIntent(intent: Intent) {
        getFileFromIntent(intent) { file ->
            uploadFile(intent, file) { url ->
                onTaskFinished(url, true)
                if (finishedKey != null) {
                    runOnUiThread {
                        Event(finishedKey!!, url, text = file!!.name, extra = intent.extras).post(0L)
                    }
                }
            }
        }
    }
}
