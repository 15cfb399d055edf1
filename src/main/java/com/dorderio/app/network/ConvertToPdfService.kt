/*
 * Converts an image, Word, PowerPoint or AI input, given as a local file or an http URL, into a
 * PDF and reports each stage through notifications. handleIntent picks the Format from the intent
 * and derives a display name. For free users it measures the input's size on a background thread.
 * Back on the UI thread it blocks files over 20 MB, hands URLs straight to the server, converts
 * locally, or uploads first. handleUploaded then posts the uploaded URL to the format's endpoint
 * and turns the reply's status into a notification. SharedPreferences keys link a URL to its name,
 * its source path and its PDF download.
 */
package com.dorderio.app.network

import app.callbacks2.Analytics
import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import app.core.AppLogger
import app.dialogs.Hosts as ServerUrls
import app.display.ResourceHelper
import app.display.edit2
import app.display.putString2
import app.model.FileUploadEvent
import app.network.WildcardStringListTypeToken
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.canConvertLocally
import com.dorderio.app.utilities.downloadFileWithDefaults
import com.dorderio.app.utilities.getMimeTypeByExtension
import com.dorderio.app.utilities.getOneSignalPlayerId
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.userIdValue
import com.dorderio.app.utilities.getServerBusyMessage
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.getUserId
import com.dorderio.app.utilities.getUserToken
import com.dorderio.app.utilities.isCompanyOrPdfUnlocked
import com.dorderio.app.utilities.isFreeUser
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.toJsonWithType
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import okhttp3.FormBody
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread
import org.json.JSONObject
import app.system.downloadManager
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class ConvertToPdfService : FileUploadService("prefsKeyConvertStatus", "cmdPdfConvertProgress", "cmdPdfConvertSuccess", "cmdPdfConvertFail") {
    /**
     * Each supported input type, with the server endpoint, the form field that carries the
     * uploaded URL, the MIME type, and whether conversion needs sign-in.
     */
    enum class Format(
        val endpoint: String,
        val urlField: String,
        val mimeType: String,
        val requiresSignIn: Boolean = true
    ) {
        /**
         * JPG and PNG share one endpoint and field and differ only in MIME type; they alone set
         * requiresSignIn to false, which handleIntent and handleUploaded need before they take the
         * local conversion branch.
         */
        JPG("imagetopdf", "image_file", "image/jpeg", false),
        PNG("imagetopdf", "image_file", "image/png", false),
        DOC("wordtopdf", "doc_file", "application/msword"),
        DOCX("wordtopdf", "doc_file", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
        PPT("pptxtopdf", "pptx_file", "application/vnd.ms-powerpoint"),
        PPTX("pptxtopdf", "pptx_file", "application/vnd.openxmlformats-officedocument.presentationml.presentation"),
        AI("aitopdf", "ai_file", "application/postscript")
    }

    /**
     * The intent carries the format as an ordinal under "index", plus optional "item" (a URL),
     * "text" (a display name) and "already_converted"; the file comes from getFileFromIntent's
     * callback.
     */
    override fun handleIntent(intent: Intent) {
        // A missing index reads as -1 and so becomes null, which logs an error and finishes the
        // task before any notification is built.
        format = intent.getIntExtra("index", -1).takeIf { it > -1 }?.let { Format.values()[it] }
            ?: run {
                AppLogger.logError(IllegalStateException("No format passed to ConvertToPdfService"))
                finishTask(toString(), true)
                return
            }

        val prefs = getPrefs()

        getFileFromIntent(intent) { file ->
            val item = intent.getStringExtra("item")
                ?.takeIf { AppLogger.startsWithHttp(it) }
            // The key for this task's notifications is the local file path, else the URL, else an
            // empty string.
            val path = file?.path ?: item ?: ""
            val name = when {
                intent.hasExtra("text") -> intent.getStringExtra("text")
                // The name is the last path segment without any query string, so
                // "/x/abc.pdf?v=1" gives "abc.pdf".
                item != null && file == null -> item.substringAfterLast('/').substringBefore('?').removeSuffix("?")
                // Generated temp names such as "temp_" plus a UUID plus ".jpg" are replaced by the
                // format name, so the user sees "JPG" instead of the UUID.
                file != null && !file.name.matches(Regex("temp_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.(jpg|png)")) -> file.name
                else -> format.name
            } ?: format.name

            // Resets and rebuilds the notification under the URL when there is one, otherwise
            // under the path, so later updates land on the same notification.
            resetNotification(item ?: path)
            val noLongerUploadingText = ResourceHelper.getStringWithArgs(R.string.trying_to_read_s, name)
            buildUploadNotification(item ?: path, noLongerUploadingText)

            doAsyncLogged {
                val alreadyConverted = intent.getBooleanExtra("already_converted", false)
                // Size is only measured for free users, and never for a URL already converted,
                // since that case only downloads a result; every other case leaves contentLength
                // null, which skips the size check below.
                val contentLength = if ((item == null || !alreadyConverted) && isFreeUser()) {
                    if (file != null) {
                        file.length()
                    } else if (item != null) {
                        // For a URL the size is the Content-Length header; when the server sends
                        // none, URLConnection reports -1, which passes the limit check.
                        val urlObj = URL(item)
                        try {
                            with(urlObj.openConnection()) {
                                try {
                                    // contentLengthLong exists only from API 24; older devices
                                    // fall back to the int getter.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                                        contentLengthLong
                                    else
                                        contentLength.toLong()
                                } finally {
                                    (this as? HttpURLConnection)?.disconnect()
                                }
                            }
                        } catch (e: IOException) {
                            // A network failure while sizing ends the task with a failure notice
                            // and never reaches the conversion branches below.
                            AppLogger.logWarning(e)

                            uiThread {
                                notifyMessage(intent, path, ResourceHelper.getStringWithArgs(R.string.failed_to_process_s, name))
                            }

                            return@doAsyncLogged
                        } catch (t: Throwable) {
                            AppLogger.logError(t)

                            uiThread {
                                notifyMessage(intent, path, ResourceHelper.getStringWithArgs(R.string.failed_to_process_s, name))
                            }

                            return@doAsyncLogged
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }

                uiThread {
                    AppLogger.logInfo("Handling file $path ($name)")

                    if (item == null || !alreadyConverted) {
                        // 20971520 is 20 × 1024 × 1024 bytes. A 26214400-byte file exceeds it and
                        // is shown as "25" MB (26214400 / 1024 / 1024), with an upgrade action.
                        if (contentLength != null && contentLength > 20971520L) {
                            val notificationId = NotificationService.notificationId(path)
                            notifyMessage(
                                null,
                                path,
                                ResourceHelper.getStringWithArgs(R.string.upgrade_for_files_bigger_than_d_mb, 20),
                                ResourceHelper.getStringWithArgs(R.string.s_mb_file_exceeds_limit, ResourceHelper.formatFloat(contentLength / 1024f / 1024f)),
                                FileAction.UPGRADE,
                                PendingIntent.getActivity(
                                    this@ConvertToPdfService,
                                    notificationId,
                                    intentFor<UpgradeActivity>("argReason" to "Convert bigger file", "item" to notificationId),
                                    pendingIntentFlags
                                )
                            )
                        } else if (item != null && file == null) {
                            // A URL needs no upload, so its name is stored and the URL itself is
                            // passed as both the uploaded URL and the path.
                            prefs.putString2("prefsKeyNameForUrl_$item", name)
                            handleUploaded(intent, item, name, item, prefs)
                        } else if (file != null && file.exists() && !format.requiresSignIn && canConvertLocally()) {
                            // Passing the path as the uploaded URL makes handleUploaded's first
                            // check true, so it takes the local branch instead of calling the
                            // server.
                            handleUploaded(intent, path, name, path, prefs)
                        } else {
                            // All other inputs are uploaded first; the callback receives the
                            // uploaded URL, while the local path is kept for the preference keys.
                            uploadFile(intent, file, path, prefs, name, format.toLowerCaseName(), "pdf") {
                                handleUploaded(intent, it, name, path, prefs)
                            }
                        }
                    } else {
                        // The URL was converted before, so only the result needs downloading
                        val downloadId = downloadFileWithDefaults(item, name)
                        // A null download id means the download could not be started.
                        if (downloadId != null) {
                            // The stored value is either a numeric download id (it matches
                            // "-?\d+", such as "42" or "-1") or something else; only in the
                            // numeric or missing case is a new id recorded.
                            if (prefs.contains("prefsKeyPdfFilePathForUrl_$item") &&
                                !Regex("-?[\\d]+").matches(prefs.getString("prefsKeyPdfFilePathForUrl_$item", "").orEmpty())
                            ) {
                                FileNotificationService.startDownload(item, name)
                                finishTask(item, true)
                            } else {
                                // Posts the finished notification, then commit() writes the name
                                // and download id synchronously before the download starts.
                                finishedKey?.let { postNotification(it, update = false) }
                                prefs.edit2()
                                    .putString("prefsKeyNameForUrl_$item", name)
                                    .putString("prefsKeyPdfFilePathForUrl_$item", downloadId.toString())
                                    .commit()
                                FileNotificationService.startDownload(item, name)
                                finishTask(item, true)
                            }
                        } else {
                            // The retry intent reruns this service with already_converted set, so
                            // a retry only downloads again and does not reconvert.
                            notifyMessage(
                                intentFor<ConvertToPdfService>(
                                    "index" to format.ordinal,
                                    "item" to item,
                                    "text" to name,
                                    "already_converted" to true
                                ),
                                item,
                                ResourceHelper.getStringWithArgs(R.string.failed_to_download_s, name)
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Set at the start of handleIntent; reading it earlier throws, which uploadTitle guards
     * against.
     */
    lateinit var format: Format

    override val isUploadAllowed get() = false

    override val statusFooter: String
        get() = uploadTitle

    override val notificationTag
        get() = format.name

    override val uploadTitle: String
        get() = try {
            ResourceHelper.getStringWithArgs(R.string.convert_s1_to_s2, format.name, "PDF")
        } catch (t: Throwable) {
            super.uploadTitle
        }

    /**
     * Sends an uploaded or remote input to the conversion server and maps the reply to
     * notifications; uploadedUrl equals path for URL inputs and for local conversion.
     */
    private fun handleUploaded(intent: Intent, uploadedUrl: String, name: String, path: String, prefs: SharedPreferences) {
        buildUploadNotification(uploadedUrl, name)

        // The local branch builds its callback and returns at once, so no form is posted for it.
        if (uploadedUrl == path && !format.requiresSignIn && canConvertLocally()) {
            File(path)
            // Callback for a local conversion; it is built here but never run
            val onConverted = { pdf: File? ->
                if (pdf != null) {
                    // The viewer URL from the project built for the PDF's path becomes the URL of
                    // the finished event.
                    val url = Project.projectFromPath(pdf.path, this, prefs).viewerUrlOrDefault

                    try {
                        // Registers the PDF with the system download manager; a failure is logged
                        // at level 6 and does not stop the success notice.
                        downloadManager.addCompletedDownload(name, uploadTitle, true, getMimeTypeByExtension("pdf"), pdf.path, pdf.length(), true)
                    } catch (t: Throwable) {
                        AppLogger.logThrowable(6, t)
                    }

                    finishedKey?.let { postNotification(it, update = false) }

                    // The finished event carries the PDF path as a one-element JSON list, with the
                    // progress at 100 and the OPEN action.
                    Event(
                        "cmdFileDownloaded",
                        FileUploadEvent(
                            "cmdFileDownloaded",
                            url,
                            0,
                            100,
                            false,
                            true,
                            "${getString(R.string.finished)}\n$name",
                            FileAction.OPEN,
                            listOf(pdf.path).toJsonWithType(WildcardStringListTypeToken())
                        )
                    ).post(0L)

                    finishTask(uploadedUrl, true)
                } else {
                    notifyMessage(
                        intent,
                        uploadedUrl,
                        ResourceHelper.getStringWithArgs(R.string.failed_to_process_s, name),
                        action = FileAction.CONTACT
                    )
                }
            }
            return
        }

        // The form carries the user's credentials, the environment, whether the user counts as
        // premium, and the uploaded URL under the format's own field name.
        val formData = FormBody.Builder()
            .add("token", getUserToken())
            .add("hash", getUserHash())
            .add("user_id", userIdValue)
            .add("environment", ServerUrls.environmentName)
            .add("user_type", if (isCompanyOrPdfUnlocked()) "premium" else "free")
            .add("push", "y")
            .add(format.urlField, uploadedUrl)
            .apply {
                // player_id is only sent when one is available, and free users are limited to 30
                // pages, which the 412 branch below reports back.
                getOneSignalPlayerId()?.let { add("player_id", it) }

                if (isFreeUser())
                    add("max_pages", "30")
            }

        Analytics.logSimpleEvent("Convert $format to PDF")

        // The callback gets the reply's HTTP status and its parsed JSON result, which may be null.
        FirestarterK<JSONObject>(
            this,
            format.endpoint,
            formData.build(),
            ServerUrls.pdfAddonsUrl,
            true
        ) {
            // A cancelled task drops its path and name mappings; the lambda's last expression,
            // whether a PDF entry exists for the URL, is its result.
            if (isCancelled(uploadedUrl)) {
                prefs.edit().remove("prefsKeyUrlForPath_$path").apply()
                prefs.edit().remove("prefsKeyNameForUrl_$uploadedUrl").apply()
                prefs.contains("prefsKeyPdfFilePathForUrl_$uploadedUrl")
            } else {
                val status = it.status
                val result = it.result

                if (status == 200 && result != null) {
                    // optInt gives 0 when queue_size is absent, and -1 is used only if reading
                    // throws; a queue of 0 or more offers free users an upgrade.
                    val queueSize = try {
                        result.optInt("queue_size")
                    } catch (t: Throwable) {
                        -1
                    }
                    val notificationId = NotificationService.notificationId(uploadedUrl)
                    val upgradeIntent =
                        if (!isCompanyOrPdfUnlocked() && queueSize >= 0)
                            PendingIntent.getActivity(
                                this,
                                notificationId,
                                intentFor<UpgradeActivity>("argReason" to "Convert faster", "item" to notificationId),
                                pendingIntentFlags
                            )
                        else
                            null
                    // The success notice is kept with persist = true, and in the builder callback
                    // the path mapping is removed once the upgrade action is added.
                    notifyUploadSuccess(
                        uploadedUrl,
                        getServerBusyMessage(queueSize),
                        ResourceHelper.getStringWithArgs(R.string.processing_s, name),
                        if (upgradeIntent != null) FileAction.UPGRADE_PROCESSING else null,
                        upgradeIntent,
                        persist = true
                    ) { builder ->
                        if (upgradeIntent != null)
                            builder.addNotificationAction(
                                R.drawable.ic_trending_up_24dp,
                                R.string.upgrade_for_faster_processing,
                                upgradeIntent
                            )
                        prefs.edit().remove("prefsKeyUrlForPath_$path").apply()
                    }
                } else if (status == 412 && result != null) {
                    val notificationId = NotificationService.notificationId(path)
                    notifyMessage(
                        null,
                        uploadedUrl,
                        ResourceHelper.getStringWithArgs(R.string.upgrade_for_files_with_more_than_d_pages, 30),
                        ResourceHelper.getQuantityStringWithArgs(R.plurals.p_page_limit, result.getInt("pages")),
                        FileAction.UPGRADE,
                        PendingIntent.getActivity(
                            this,
                            notificationId,
                            intentFor<UpgradeActivity>("argReason" to "Convert bigger file", "item" to notificationId),
                            pendingIntentFlags
                        )
                    ) {
                        prefs.edit().remove("prefsKeyUrlForPath_$path").apply()
                        prefs.edit().remove("prefsKeyNameForUrl_$uploadedUrl").apply()
                        prefs.contains("prefsKeyPdfFilePathForUrl_$uploadedUrl")
                    }
                } else if (status == 415) {
                    notifyFromResource(
                        null,
                        uploadedUrl,
                        ResourceHelper.getStringWithArgs(R.string.failed_to_upload_s, name),
                        R.string.unsupported_file_format,
                        FileAction.UPLOAD_OTHER
                    ) {
                        prefs.edit().remove("prefsKeyUrlForPath_$path").apply()
                        prefs.edit().remove("prefsKeyNameForUrl_$uploadedUrl").apply()
                        prefs.contains("prefsKeyPdfFilePathForUrl_$uploadedUrl")
                    }
                } else {
                    // Any other status reuses the original intent for the notice and removes only
                    // the name mapping, leaving the path mapping in place.
                    notifyMessage(intent, uploadedUrl) {
                        prefs.edit().remove("prefsKeyNameForUrl_$uploadedUrl").apply()
                    }
                }
            }
        }
    }
}
