/*
 * Watches downloads handed to the platform DownloadManager and turns their state changes into user
 * notifications. handleIntent starts or restarts a download from the "item" extra, or takes an
 * existing id, then polls that download on a background thread through pollDownload until it says
 * to stop, and finally calls stopSelf with the start id captured for that intent. pollDownload
 * compares each queried status with the last one stored in downloadStatuses and acts only on a
 * change: it logs, posts a paused notification through showFailure, or clears that notification
 * once the download runs again. A notification's cancel action sends an intent carrying
 * CANCEL_DOWNLOAD_ID back to this same service, which removes the download. When a retry starts a
 * fresh download, per-download preferences stored under the old id are moved to the new id.
 */
package com.dorderio.app.network

import android.app.DownloadManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.database.Cursor
import android.os.Build
import android.util.LongSparseArray
import androidx.core.app.NotificationCompat
import com.dorderio.app.utilities.shouldHideUrls
import com.dorderio.app.RedirectActivity
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.checkConnectivity
import com.dorderio.app.utilities.downloadFile
import com.dorderio.app.utilities.openHeadConnection
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.core.util.getServicePendingIntent
import com.dorderio.core.util.toLowerCaseUs
import com.dorderio.invitations.R
import app.core.disconnectQuietly
import app.core.logError
import app.core.logInfo
import app.core.logThrowable
import app.core.logVerbose
import app.core.parseUri
import app.core.readStream
import app.callbacks2.AppConfig
import app.system.downloadManager
import app.display.defaultPrefs
import app.display.editDefaultPreferences
import app.display.openEditor
import app.display.getString
import app.display.getStringWithArgs
import app.display.putString
import app.display.stringOf
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.util.UUID
import kotlin.math.ceil
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.uiThread

/**
 * Runs as a background, not foreground, service. Each incoming intent is handled by handleIntent,
 * and each polling loop ends with stopSelf for its own start id.
 */
class DownloadMonitorService : FileDownloadService() {

    companion object {
        /**
         * When handleIntent matches stored URL keys, this host substring is replaced by
         * ERROR_PING_DOMAIN. The preference "prefsKeyS3PingResolver" overrides it when set.
         */
        private const val ERROR_PING_RESOLVER = "s3.us-east-1.amazonaws.com"
        private const val ERROR_PING_DOMAIN = "s3.amazonaws.com"

        /**
         * Queries one download and tells the caller whether to keep polling. It returns true when
         * the status is unchanged, pending or running, or paused with no unreachable source
         * reported. It returns false when the service is gone, the cursor is empty, or the status
         * is anything else, such as successful or failed. The service is read through the
         * context's weak reference at each use, so a destroyed service ends polling rather than
         * being kept alive.
         */
        @JvmStatic
        fun DownloadMonitorService.pollDownload(context: AnkoAsyncContext<DownloadMonitorService>, downloadId: Long): Boolean {
            var continuePolling = false

            context.weakRef.get()?.downloadManager?.query(DownloadManager.Query().setFilterById(downloadId)).use { download ->
                logVerbose("Download monitor poll for $downloadId")

                // A null or empty cursor leaves continuePolling false, so polling stops.
                if (download != null && download.moveToFirst()) {
                    val itemSrc = download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_URI))
                    val itemDst = try {
                        download.getString(download.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI))
                            .parseUri().path!!
                    } catch (_: Throwable) {
                        ""
                    }
                    // If the local URI is missing or can't be parsed, itemDst is empty and the
                    // name comes from the last URL segment, e.g. ".../docs/guide.pdf" gives
                    // "guide.pdf".
                    val itemDstName = if (itemDst.isNotEmpty()) File(itemDst).name else itemSrc.substringAfterLast('/')

                    val status = download.getInt(download.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                    // If the service has been released, this returns without recording a status
                    // and polling stops.
                    val downloadStatuses = context.weakRef.get()?.downloadStatuses ?: return@use
                    // This is null on the first poll of an id, so whatever status comes first
                    // counts as a change.
                    val previousStatus = synchronized(downloadStatuses) { downloadStatuses[downloadId] }

                    if (status == previousStatus) {
                        continuePolling = true // Status unchanged since the last poll
                        return@use
                    }

                    when (status) {
                        DownloadManager.STATUS_PAUSED -> {
                            val (reasonCode, reason) = download.getPauseReason()
                            var reportedFailure = false

                            logInfo(
                                "Download paused: $downloadId${
                                    if (context.weakRef.get()?.shouldHideUrls() == true)
                                        ""
                                    else
                                        " ($itemSrc)"
                                } to $itemDst, reason $reason"
                            )

                            if (reasonCode == 1) { // PAUSED_WAITING_TO_RETRY
                                var reachable = false

                                // A HEAD request checks whether the source itself answers.
                                // reachable is true only when the result equals 200. A null
                                // connection, an IOException whose network error code is not 200,
                                // or any other exception leaves it false.
                                openHeadConnection(itemSrc, null, null)?.let { http ->
                                    reachable = try {
                                        val responseCode = http.responseCode
                                        // Reads the error stream, or the normal stream when the
                                        // code is not 200, so the server's reply body can be
                                        // logged.
                                        val errorText =
                                            (http.errorStream ?: if (responseCode != HttpURLConnection.HTTP_OK) http.inputStream else null)?.readStream()

                                        if (errorText != null)
                                            logInfo("Failed to ping download after $reason with $responseCode: $errorText")

                                        if (responseCode == HttpURLConnection.HTTP_OK)
                                            logInfo("Successfully pinged download after $reason")

                                        http.disconnectQuietly()
                                        responseCode
                                    } catch (e: IOException) {
                                        logThrowable(4, Exception("Failed to ping download after $reason", e))
                                        e.networkErrorCode
                                    } catch (e: Throwable) {
                                        logError(Exception("Failed to ping download after $reason", e))
                                        null
                                    } finally {
                                        http.disconnectQuietly()
                                    } == HttpURLConnection.HTTP_OK
                                }

                                // If the source is unreachable while checkConnectivity(true)
                                // reports true, the failure is shown with the contact message and
                                // infiniteWaitError set. Polling then stops, because this branch
                                // yields !reportedFailure.
                                if (!reachable && context.weakRef.get()?.checkConnectivity(true) == true) {
                                    val message =
                                        getStringWithArgs(R.string.failed_to_download_s, itemDstName) +
                                                "\n" +
                                                getStringWithArgs(
                                                    R.string.please_try_again_later_or_contact_support_at_s,
                                                    stringOf(R.string.support_at_app_com)
                                                )

                                    reportedFailure = true

                                    showFailure(
                                        reasonCode, itemDstName,
                                        context, downloadId, this@pollDownload,
                                        reason,
                                        message,
                                        true
                                    )
                                }
                            }

                            // Every other pause, including a retry wait whose source did answer,
                            // gets showFailure's default message and polling continues.
                            if (!reportedFailure) {
                                showFailure(
                                    reasonCode, itemDstName,
                                    context, downloadId, this@pollDownload,
                                    reason
                                )
                            }

                            !reportedFailure
                        }
                        DownloadManager.STATUS_RUNNING -> {
                            logInfo("Download running: $downloadId to $itemDst")

                            // Running again after a pause removes the paused notification, which
                            // showFailure keyed by the download id string. This is done on the UI
                            // thread, as the posting was.
                            if (previousStatus == DownloadManager.STATUS_PAUSED) {
                                context.uiThread {
                                    it.delete(downloadId.toString())
                                }
                            }

                            true
                        }
                        DownloadManager.STATUS_PENDING -> {
                            logInfo("Download pending: $downloadId")
                            true
                        }
                        else -> false
                    }.let {
                        // The status is recorded after every change, including a final one, so the
                        // next poll reacts only to a new transition.
                        continuePolling = it
                        synchronized(downloadStatuses) { downloadStatuses.put(downloadId, status) }
                    }
                }
            }

            return continuePolling
        }

        /**
         * Builds user text for a reason code and reports whether it is the storage case. Codes
         * 1001, 1006 and 1007 get the storage message with a required size. Codes 1002, 1004, 1005
         * and 1008, and any code from 300 to 599, get the contact-support text. Anything else,
         * null included, gets the unknown-reason text followed by the retry-or-contact line.
         */
        @JvmStatic
        fun getErrorMessage(reasonCode: Int?, itemName: String, download: Cursor): Pair<String, Boolean> {
            var isStorageError = false

            val message = when {
                reasonCode == 1001 || reasonCode == 1006 || reasonCode == 1007 -> {
                    // Space needed for the file in MB plus a margin
                    val requiredMb = try {
                        // Required space is the total size rounded up to whole MiB plus 32. For
                        // example, 50,000,001 bytes is about 47.68 MiB, which rounds up to 48 and
                        // gives 80. If the column can't be read, 100 is used instead.
                        ceil(download.getLong(download.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)) / 1024.0 / 1024.0).toInt() + 32
                    } catch (e: Throwable) {
                        logThrowable(5, e)
                        100
                    }

                    isStorageError = true

                    getStringWithArgs(
                        R.string.your_s1_has_interrupted_your_requested_s2_download_for_an_unknown_reason_please_ensure_d4_mb_or_contact_s3,
                        Build.MODEL, itemName, Build.MANUFACTURER, requiredMb
                    )
                }
                reasonCode == 1002 || reasonCode == 1004 || reasonCode == 1005 || reasonCode == 1008 ->
                    getStringWithArgs(
                        R.string.something_went_wrong_please_contact_s,
                        stringOf(R.string.support_at_app_com)
                    )
                reasonCode != null && reasonCode in 300 until 600 ->
                    getStringWithArgs(
                        R.string.something_went_wrong_please_contact_s,
                        stringOf(R.string.support_at_app_com)
                    )
                else ->
                    getStringWithArgs(
                        R.string.your_s1_has_interrupted_your_requested_s2_download_for_an_unknown_reason,
                        Build.MODEL, itemName
                    ) + " " + getStringWithArgs(
                        R.string.please_try_again_later_or_contact_support_at_s,
                        stringOf(R.string.support_at_app_com)
                    )
            }

            return message to isStorageError
        }

        /**
         * Reads COLUMN_REASON as an int and maps the known pause and error constants to their
         * names. An unlisted code becomes its decimal text, e.g. 42 gives "42". If the int read
         * throws, the code is null and the column is read as a string instead, giving null if that
         * throws too.
         */
        @JvmStatic
        fun Cursor.getPauseReason(): Pair<Int?, String?> {
            val reasonCode = try {
                getInt(getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
            } catch (_: Throwable) {
                null
            }

            val reason = when (reasonCode) {
                DownloadManager.PAUSED_WAITING_TO_RETRY -> "PAUSED_WAITING_TO_RETRY"
                DownloadManager.PAUSED_UNKNOWN -> "PAUSED_UNKNOWN"
                DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "PAUSED_QUEUED_FOR_WIFI"
                DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "PAUSED_WAITING_FOR_NETWORK"
                DownloadManager.ERROR_CANNOT_RESUME -> "ERROR_CANNOT_RESUME"
                DownloadManager.ERROR_DEVICE_NOT_FOUND -> "ERROR_DEVICE_NOT_FOUND"
                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "ERROR_FILE_ALREADY_EXISTS"
                DownloadManager.ERROR_FILE_ERROR -> "ERROR_FILE_ERROR"
                DownloadManager.ERROR_HTTP_DATA_ERROR -> "ERROR_HTTP_DATA_ERROR"
                DownloadManager.ERROR_INSUFFICIENT_SPACE -> "ERROR_INSUFFICIENT_SPACE"
                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "ERROR_TOO_MANY_REDIRECTS"
                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "ERROR_UNHANDLED_HTTP_CODE"
                DownloadManager.ERROR_UNKNOWN -> "ERROR_UNKNOWN"
                null -> try {
                    getString(getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                } catch (e: Throwable) {
                    logThrowable(5, e)
                    null
                }
                else -> "$reasonCode"
            }
            return reasonCode to reason
        }

        /**
         * Posts, or replaces, the notification keyed by the download id string on the UI thread.
         * The default message uses the network text for reason codes 1, 2 and 3 and the
         * unknown-reason text for all others. Only when infiniteWaitError is true is the contact
         * action added.
         */
        @JvmStatic
        fun showFailure(
            reasonCode: Int?,
            itemName: String,
            context: AnkoAsyncContext<DownloadMonitorService>,
            downloadId: Long,
            service: DownloadMonitorService,
            reason: String?,
            errorMessage: String = getStringWithArgs(
                if (reasonCode == 1 || reasonCode == 2 || reasonCode == 3)
                    R.string.your_s1_has_interrupted_your_requested_s2_download_for_network_reasons
                else
                    R.string.your_s1_has_interrupted_your_requested_s2_download_for_an_unknown_reason_please_wait_or_contact_s3,
                Build.MODEL, itemName, Build.MANUFACTURER
            ),
            infiniteWaitError: Boolean = false
        ) {
            context.uiThread {
                it.notifyMessage(null, downloadId.toString(), errorMessage) { notificationBuilder ->
                    notificationBuilder.setStyle(
                        NotificationCompat.BigTextStyle().setBigContentTitle(
                            stringOf(R.string.download_paused)
                        ).bigText(errorMessage)
                    )

                    // The cancel action sends an intent to this service class carrying
                    // CANCEL_DOWNLOAD_ID, which handleIntent treats as a cancel request. A random
                    // request code makes it unlikely to match, and so reuse, another pending
                    // intent.
                    notificationBuilder.addNotificationAction(
                        R.drawable.ic_close_24dp,
                        android.R.string.cancel,
                        service.getServicePendingIntent(
                            UUID.randomUUID().hashCode(),
                            Intent(it, it.javaClass).putExtra("CANCEL_DOWNLOAD_ID", downloadId),
                            false
                        )
                    )

                    // Opens RedirectActivity at the issue-report target with item "download_" plus
                    // the lowercased reason. For example, "PAUSED_WAITING_TO_RETRY" gives
                    // "download_paused_waiting_to_retry", and a null reason gives
                    // "download_error".
                    if (infiniteWaitError) {
                        notificationBuilder.addAction(
                            R.drawable.ic_send_24dp,
                            getStringWithArgs(R.string.contact_s, AppConfig.supportContact()),
                            PendingIntent.getActivity(
                                it,
                                NotificationService.notificationId(UUID.randomUUID().toString()),
                                it.intentFor<RedirectActivity>(
                                    "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                                    "item" to "download_${reason?.toLowerCaseUs() ?: "error"}"
                                ),
                                getPendingIntentFlags()
                            )
                        )
                    }
                }
            }
        }
    }

    override val isForegroundService get() = false

    /**
     * Holds the last status seen per download id. It is shared by all polling threads and read and
     * written only inside synchronized blocks on the array itself.
     */
    private val downloadStatuses = LongSparseArray<Int>()

    /**
     * Start id from the latest onStartCommand. handleIntent copies it on entry and later passes
     * that copy to stopSelf.
     */
    private var lastStartId = -1

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Set before calling super, so any handleIntent that runs within that call reads this
        // start id.
        lastStartId = startId
        super.onStartCommand(intent, flags, startId)
        // START_REDELIVER_INTENT asks the system to restart the service with the last delivered
        // intent if the process is killed before stopSelf.
        return Service.START_REDELIVER_INTENT
    }

    override fun handleIntent(intent: Intent) {
        val startId = lastStartId

        val itemSrc = intent.getStringExtra("item")
        val itemDstName = intent.getStringExtra("text") ?: itemSrc?.substringAfterLast('/')

        // A value of 0 marks a first attempt and controls whether the previous download is removed
        // below.
        val attempt = intent.getIntExtra("AUTO_RETRY_ATTEMPT", 0)

        val lastAttemptId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        // With a source URL, a new download is started; without one, the given id is monitored as
        // it is. Before starting, the old id's notification is deleted. On a first attempt the old
        // download is also removed from DownloadManager.
        val downloadId = if (itemSrc != null) {
            if (lastAttemptId > -1)
                delete(lastAttemptId.toString())

            if (lastAttemptId > -1 && attempt == 0) {
                downloadManager.remove(lastAttemptId)
                cancelKey?.let {
                    postNotification(it, autoCancel = false)
                }
            }

            // A null result here leads to the failure notification in the last branch below.
            downloadFile(itemSrc, itemDstName, true)
        } else lastAttemptId

        // This check runs after any download above has been started. A cancel id of 0 or more
        // removes that download, deletes its notification and stops, instead of polling.
        intent.getLongExtra("CANCEL_DOWNLOAD_ID", -1).let { cancelId ->
            if (cancelId > -1) {
                downloadManager.remove(cancelId)
                delete(cancelId.toString())
                cancelKey?.let {
                    postNotification(it, autoCancel = false)
                }
                stopSelf(startId)
            } else if (downloadId != null) {
                doAsyncLogged {
                    logInfo("Download monitor poll start for $downloadId")

                    try {
                        // Only when a new download replaced the old id: the retry attempt count
                        // and the share-after-download device name move from the old id's keys to
                        // the new id's.
                        if (downloadId != lastAttemptId) {
                            editDefaultPreferences().apply {
                                remove("prefsKeyAutoRetryAttemptFor_$lastAttemptId")
                                putInt("prefsKeyAutoRetryAttemptFor_$downloadId", attempt)
                            }.commit()

                            val preferences = prefs

                            preferences.getString("prefsKeyShareAfterDownload_$lastAttemptId").let { deviceName ->
                                if (deviceName.isNotEmpty()) {
                                    preferences.openEditor().apply {
                                        remove("prefsKeyShareAfterDownload_$lastAttemptId")
                                        putString("prefsKeyShareAfterDownload_$downloadId", deviceName)
                                    }.commit()
                                }
                            }

                            // The do/while(false) block exists only so break can end it early. The
                            // stored path entry must point at the old id, either for the URL
                            // itself or for the URL with the resolver host swapped for
                            // ERROR_PING_DOMAIN. If neither does, nothing is written. On a match,
                            // the entry under the original URL is set to the new id.
                            itemSrc?.also {
                                var realmSrc = it

                                do {
                                    if (preferences.getString("prefsKeyPdfFilePathForUrl_$realmSrc") != "$lastAttemptId") {
                                        realmSrc = realmSrc.replace(
                                            defaultPrefs().getString("prefsKeyS3PingResolver", ERROR_PING_RESOLVER)!!,
                                            ERROR_PING_DOMAIN
                                        )

                                        if (preferences.getString("prefsKeyPdfFilePathForUrl_$realmSrc") != "$lastAttemptId")
                                            break
                                    }

                                    preferences.putString("prefsKeyPdfFilePathForUrl_${it}", "$downloadId")
                                } while (false)
                            }
                        }

                        // Waits one second before the first query, then polls every three seconds
                        // while pollDownload returns true. Any exception ends the loop and is
                        // logged, and stopSelf runs in either case.
                        Thread.sleep(1000)

                        while (pollDownload(this@doAsyncLogged, downloadId!!))
                            Thread.sleep(3000)
                    } catch (e: Throwable) {
                        logThrowable(6, e)
                    }

                    logInfo("Download monitor poll stop for $downloadId")
                    stopSelf(startId)
                }
            } else if (itemSrc != null) {
                // A source was given but no download id came back, so a failure notification keyed
                // by the source URL is shown before stopping.
                notifyMessage(
                    intent,
                    itemSrc,
                    getStringWithArgs(R.string.failed_to_download_s, itemDstName!!)
                )
                stopSelf(startId)
            } else {
                // Neither a source nor a usable id was given, so there is nothing to monitor.
                stopSelf(startId)
            }
        }
    }
}
