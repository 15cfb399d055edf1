/*
 * Turns file upload and download states into system notifications and into FileUploadEvent posts
 * on per-stage keys: progress goes to progressKey, failures and cancellations to cancelKey,
 * completions to finishedKey. The instance methods post through String.postEvent, which also
 * mirrors the latest event into preferences under prefsKey while a user id is present, and removes
 * it when null is posted. The one exception is onDownloadComplete, which hands progressKey to the
 * companion's startDownload; that posts directly without touching preferences. Notification ids
 * are cached per uri in notificationIds. Cancellation is polled through keepPingingFilter, which
 * calls cancelUpload to clean up and finish the task.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.utilities.downloadFileWithDefaults
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.toDisplayUrl
import com.dorderio.app.utilities.userId
import com.dorderio.app.utilities.userIdValue
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.deleteTempContentFile
import com.dorderio.invitations.R
import app.core.logInfo
import app.core.startsWithHttp
import app.model.FileUploadEvent
import app.display.ResourceHelper
import app.display.getString
import app.display.putObjectDefault
import app.display.putString
import app.display.removePreference
import java.io.File

/**
 * Any key may be null, which turns off the posts for that stage; a null prefsKey also turns off
 * the preference mirror in postEvent.
 */
abstract class FileNotificationService(
    open val prefsKey: String?,
    open val progressKey: String?,
    val finishedKey: String?,
    open val cancelKey: String?
) : NotificationService() {

    /**
     * Attached to the failure and success events; null by default, and the progress events from
     * buildNotification carry none.
     */
    open val notificationTag get(): String? = null

    /**
     * Appended after a newline to the status of each progress event built in buildNotification.
     */
    open val statusFooter get() = footerText

    /**
     * Queues the system download of url under name. On success it stores requestId under a key
     * built from the download id, posts a progress event and finishes the task. When no download
     * id comes back, a failure notification offers retryIntent.
     */
    fun onDownloadComplete(
        retryIntent: Intent,
        url: String,
        name: String,
        requestId: String,
        statusHeading: String
    ) {
        val downloadId = downloadFileWithDefaults(
            this,
            url,
            name,
            shareAfterDownload = false
        )

        if (downloadId != null) {
            prefs.putString("prefsKeyShareAfterDownload_$downloadId", requestId)
            // Goes through the companion, so this progress event is not mirrored into prefsKey;
            // with no progressKey nothing is posted, but the task still finishes.
            progressKey?.let { startDownload(url, name, requestId, it, statusHeading = statusHeading) }
            finishTask(requestId, true)
        } else {
            notifyMessage(retryIntent, url, ResourceHelper.getStringWithArgs(R.string.failed_to_download_s, name))
        }
    }

    /**
     * Used as a predicate while a job is polled: it returns true to keep going and false once
     * cancelUpload has found a cancellation. It calls this service's cancelUpload, not one on the
     * receiver.
     */
    val keepPingingFilter: NotificationService.(String) -> Boolean = { !cancelUpload(it) }

    /**
     * Routes the base class's builder requests through buildNotification, so they also post
     * progress events; withSound follows !silent and no cancel action is added.
     */
    override fun createNotificationBuilder(
        uri: String,
        text: String,
        progress: Int,
        indeterminate: Boolean,
        silent: Boolean,
        notificationBuilder: NotificationCompat.Builder
    ) = buildNotification(
        uri,
        text,
        progress,
        indeterminate,
        silent,
        notificationBuilder = notificationBuilder
    )

    /**
     * Fills the builder, shows it via the base class and returns the same builder from apply, so
     * the caller can keep configuring it.
     */
    open fun buildNotification(
        uri: String,
        text: String,
        progress: Int = 100,
        indeterminate: Boolean = false,
        silent: Boolean = false,
        withSound: Boolean = !silent,
        trackAsProgress: Boolean = false,
        confirmBeforeDismiss: Boolean = false,
        notificationBuilder: NotificationCompat.Builder = this.notificationBuilder
    ) = notificationBuilder.apply {
        // The cancel action targets this service class and carries the notification id as an
        // extra; it is left out when confirmBeforeDismiss is set.
        if (trackAsProgress && !confirmBeforeDismiss)
            addNotificationAction(R.drawable.ic_close_24dp, android.R.string.cancel,
                makeCancelServiceIntent(uri, Intent(this@FileNotificationService, this@FileNotificationService.javaClass).putExtra("NotificationService:Internal:CANCEL_NOTIFICATION", notificationId(uri))))

        // Passing this hands the base class the builder with the cancel action already added.
        super.createNotificationBuilder(uri, text, progress, indeterminate, silent, this)

        // With default arguments this reduces to !silent; passing withSound true posts an event
        // even for a silent notification.
        if (withSound || !silent) {
            // The id is cached per uri: a uri whose hashCode is 0 gets 1, any other uri keeps its
            // hash, and later calls reuse the stored value. The post flag is withSound, so a
            // non-silent call with withSound false still posts, but flagged false.
            progressKey?.let { manageKey ->
                manageKey.postEvent(
                    FileUploadEvent(
                        manageKey,
                        uri,
                        notificationIds.getOrPut(uri) { uri.hashCode().let { if (it == 0) 1 else it } },
                        progress,
                        indeterminate,
                        false,
                        status = "$text\n$statusFooter",
                        action = if (trackAsProgress) FileAction.CANCEL else null
                    ),
                    withSound
                )
            }
        }
    }

    /**
     * Posting null on cancelKey also removes the stored preference through postEvent.
     */
    override fun dismissNotification() {
        cancelKey?.let { it.postEvent(null) }
    }

    /**
     * Returns true only when isCancelled(uri) holds after the cleanup, which makes
     * keepPingingFilter stop.
     */
    open fun cancelUpload(uri: String): Boolean {
        if (isCancelled(uri)) {
            logInfo("Cancelled ${uri.toDisplayUrl()}")
            cancelKey?.let { it.postEvent(null) }

            // Only a local path points at a temp copy, and it is deleted relative to the cache
            // directory; http uris have nothing to delete.
            if (!uri.startsWithHttp())
                File(uri).deleteTempContentFile(ResourceHelper.cacheDir.path)
        }

        // isCancelled is read again after the cleanup, and this second value alone decides the
        // return and whether the task finishes.
        val wasPending = isCancelled(uri)

        if (wasPending) {
            // With no active task left, the whole ongoing list is cleared before this uri's task
            // is finished.
            if (activeTask == null)
                ongoingTasks.clear()

            finishTask(uri, true)
        }

        return wasPending
    }

    /**
     * Shows the failure notification, then posts a 100 percent event on cancelKey. The default
     * text names the file: for an http uri, the name stored under prefsKeyNameForUrl_ plus the
     * uri; otherwise, the last path segment.
     */
    open fun notifyMessage(
        retryIntent: Intent?,
        uri: String,
        text: String = ResourceHelper.getStringWithArgs(
            R.string.failed_to_upload_s,
            (if (uri.startsWithHttp()) prefs.getString("prefsKeyNameForUrl_$uri") else File(uri).name)
        ),
        desc: String? = null,
        action: FileAction? = null,
        nextIntent: PendingIntent? = null,
        nb: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        notifyFailure(retryIntent, uri, text, desc, nextIntent, false, nb)

        // The action falls back to RETRY only when a retryIntent exists. A desc, when given,
        // follows text after a newline, so text "Failed" and desc "Timeout" give a two-line
        // status.
        cancelKey?.let {
            it.postEvent(
                FileUploadEvent(
                    it,
                    uri,
                    notificationIds.getOrPut(uri) { uri.hashCode().let { if (it == 0) 1 else it } },
                    100,
                    false,
                    false,
                    status = text + (desc?.let { "\n$it" } ?: ""),
                    action = action ?: if (retryIntent != null) FileAction.RETRY else null,
                    notificationTag = notificationTag
                )
            )
        }
    }

    /**
     * Same as notifyMessage, with desc resolved from a string resource first.
     */
    fun notifyFromResource(
        retryIntent: Intent?,
        uri: String,
        text: String = ResourceHelper.getStringWithArgs(
            R.string.failed_to_upload_s,
            (if (uri.startsWithHttp()) prefs.getString("prefsKeyNameForUrl_$uri") else File(uri).name)
        ),
        @StringRes descRes: Int,
        action: FileAction? = null,
        nextIntent: PendingIntent? = null,
        nb: ((NotificationCompat.Builder) -> Unit)? = null
    ) = notifyMessage(retryIntent, uri, text, ResourceHelper.getString(descRes), action, nextIntent, nb)

    /**
     * Shows the success notification, then posts a 100 percent event on finishedKey that carries
     * persist.
     */
    open fun notifyUploadSuccess(
        uri: String,
        text: String = ResourceHelper.getStringWithArgs(
            R.string.successfully_uploaded_s,
            (if (uri.startsWithHttp()) prefs.getString("prefsKeyNameForUrl_$uri") else File(uri).name)
        ),
        desc: String? = null,
        action: FileAction? = null,
        nextIntent: PendingIntent? = null,
        persist: Boolean = false,
        finished: Boolean = nextIntent == null,
        nb: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        // finished is posted as the event's isIndeterminate: the job still waits, by default when there is no next step to tap.
        notifySuccess(uri, text, desc, nextIntent, persist, nb)

        // Without a finishedKey, only the notification is shown.
        finishedKey?.let {
            it.postEvent(
                FileUploadEvent(
                    it,
                    uri,
                    notificationIds.getOrPut(uri) { uri.hashCode().let { if (it == 0) 1 else it } },
                    100,
                    finished,
                    persist,
                    status = text + (desc?.let { "\n$it" } ?: ""),
                    action = action,
                    notificationTag = notificationTag
                )
            )
        }
    }

    /**
     * A step of a job still in progress, shown at progress percent (or as indeterminate);
     * supportsParallelUploads offers the action that cancels the job.
     */
    fun notifyUploadSuccess(uri: String, text: String, progress: Int = 0, isIndeterminate: Boolean = false, supportsParallelUploads: Boolean = false) =
        buildNotification(uri, text, progress, isIndeterminate, trackAsProgress = supportsParallelUploads)

    /**
     * A job that waits, on the server or on the user: text and desc, the actions nb adds and
     * nextIntent on tap; the event carries action.
     */
    fun notifyUploadStatus(
        uri: String,
        text: String,
        desc: String?,
        action: FileAction?,
        nextIntent: PendingIntent?,
        isIndeterminate: Boolean = false,
        supportsParallelUploads: Boolean = false,
        nb: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        // With a null nextIntent, no content intent is set.
        val builder = notificationBuilder.setContentIntent(nextIntent)
        if (supportsParallelUploads)
            builder.addNotificationAction(R.drawable.ic_close_24dp, android.R.string.cancel,
                makeCancelServiceIntent(uri, Intent(this, javaClass).putExtra("NotificationService:Internal:CANCEL_NOTIFICATION", notificationId(uri))))
        // nb runs after the cancel action is added, so it can add further actions to the same
        // builder.
        nb?.invoke(builder)
        val status = text + (desc?.let { "\n$it" } ?: "")
        // Shown at progress 0, indeterminate and silent whatever isIndeterminate says;
        // isIndeterminate only goes into the event.
        super.createNotificationBuilder(uri, status, 0, true, true, builder)
        progressKey?.let {
            // The flag after isIndeterminate is true whenever an action is attached.
            it.postEvent(FileUploadEvent(it, uri, notificationIds.getOrPut(uri) { uri.hashCode().let { if (it == 0) 1 else it } }, 0,
                isIndeterminate, action != null, status = status, action = action, notificationTag = notificationTag))
        }
    }

    /**
     * Uses the receiver string as the event key. The preference is written only when prefsKey is
     * set and the user id is not empty; otherwise listeners still get the event, but the stored
     * one stays as it was.
     */
    fun String.postEvent(event: FileUploadEvent?, post: Boolean = true) {
        logInfo("About to post $event")

        if (prefsKey != null && userIdValue.isNotEmpty()) {
            if (event != null)
                // Replaces any earlier event under prefsKey, so only the latest one is kept.
                prefs.putObjectDefault(prefsKey!!, event)
            else
                prefs.removePreference(prefsKey!!)
        }

        // Posted with no delay; post becomes the event's flag.
        Event(this, data = event, flag = post).post(0L)
    }

    /**
     * Posts event (none clears the stored one) under key; update, autoCancel or cancel false posts
     * it without alerting.
     */
    fun postNotification(key: String, event: FileUploadEvent? = null, update: Boolean = true, autoCancel: Boolean = update) =
        key.postEvent(event, update && autoCancel)

    /**
     * Posts a null event, which clears the stored event; cancel becomes the post flag.
     */
    fun signalFinished(key: String, cancel: Boolean) = key.postEvent(null, cancel)

    companion object {
        // Posts a starting download event, indeterminate at progress 0, without writing
        // preferences. requestId defaults to url and picks the notification id; the heading gets
        // an extra line when mayTakeAWhile is true.
        fun startDownload(
            url: String,
            name: String,
            requestId: String = url,
            event: String = "cmdFileDownloadProgress",
            mayTakeAWhile: Boolean = false,
            statusHeading: String = "${ResourceHelper.getString(R.string.downloading_file)} ${ResourceHelper.getString(
                R.string.check_your_notifications_for_requested_download)}${ if (mayTakeAWhile) "\n${ResourceHelper.getString(
                R.string.this_may_take_a_while)}" else ""
            }"
        ) {
            Event(
                event,
                FileUploadEvent(
                    event,
                    url,
                    NotificationService.notificationId(requestId),
                    0,
                    true,
                    false,
                    status = "$name\n$statusHeading"
                )
            ).post(0L)
        }

        // Posts the failure under the fixed cmdFileDownloadFail key, with the id computed from
        // requestId the same way startDownload computes it.
        fun failDownload(url: String, name: String, requestId: String) {
            Event(
                "cmdFileDownloadFail",
                FileUploadEvent(
                    "cmdFileDownloadFail",
                    url,
                    NotificationService.notificationId(requestId),
                    0,
                    true,
                    false,
                    status = ResourceHelper.getStringWithArgs(R.string.failed_to_download_s, name)
                )
            ).post(0L)
        }
    }
}
