package com.dorderio.app.network

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.dorderio.core.util.addNotificationAction
import com.dorderio.core.util.createNotificationChannelCompat
import com.dorderio.core.util.getServicePendingIntent
import com.dorderio.invitations.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Base of the services that run file jobs (uploads, downloads, imports, conversions, saves) and
 * show their state in notifications. Each job is keyed by its uri, whose notification id stays the
 * same for the whole process. Intents are handled one by one on the main thread; a job ends with
 * finishTask, and the service stops once none is left. Intents with
 * "NotificationService:Internal:CANCEL_NOTIFICATION" (a notification id) or
 * "NotificationService:Internal:CANCEL_ALL" cancel jobs instead.
 */
abstract class NotificationService : Service() {
    companion object {
        /**
         * Notification ids by job uri: the uri's hash, or 1 for a hash of 0.
         */
        @JvmField
        val notificationIds: MutableMap<String, Int> = ConcurrentHashMap()

        /**
         * Class names of the services that are running.
         */
        @JvmField
        val runningServices: MutableSet<String> = ConcurrentHashMap.newKeySet()

        @JvmStatic
        fun notificationId(key: String): Int = notificationIds.getOrPut(key) { key.hashCode().let { if (it == 0) 1 else it } }

        fun notificationIdFor(key: String): Int = notificationId(key)
    }

    /**
     * Jobs started and not finished, oldest first, and the job being worked on.
     */
    val ongoingTasks: MutableList<String> = CopyOnWriteArrayList()
    var activeTask: String? = null
    private val cancelledTasks: MutableSet<String> = ConcurrentHashMap.newKeySet()

    open val statusTitle: String get() = getString(R.string.processing)
    open val uploadTitle: String get() = statusTitle
    open val uploadFooter: String get() = ""
    open val footerText: String get() = uploadFooter
    open val icon: Int get() = android.R.drawable.stat_sys_upload
    open val doneIcon: Int get() = android.R.drawable.stat_sys_upload_done
    open val notificationIcon: Int get() = icon

    /**
     * Whether finished jobs leave their notification behind.
     */
    open val isPersistent: Boolean get() = true
    open val isForegroundService: Boolean get() = true

    val notificationManager get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    val channelId get() = createNotificationChannelCompat("${javaClass.simpleName}.2", statusTitle)

    /**
     * A new builder on this service's channel.
     */
    val notificationBuilder: NotificationCompat.Builder
        get() = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(notificationIcon)
            .setOnlyAlertOnce(true)

    /**
     * Cancels the active job when its notification's cancel action is tapped.
     */
    val dismissPendingIntent: PendingIntent?
        get() = activeTask?.let { task ->
            makeCancelServiceIntent(task, Intent(this, javaClass).putExtra("NotificationService:Internal:CANCEL_NOTIFICATION", notificationId(task)))
        }

    /**
     * Handles one job's intent. The job is known by the "item" extra or the intent's data.
     */
    abstract fun handleIntent(intent: Intent)

    /**
     * Called when the app's task is removed while jobs are running.
     */
    open fun onAppKilled() {}

    /**
     * Called when the user dismisses a job's notification.
     */
    open fun dismissNotification() {}

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        runningServices += javaClass.name
    }

    override fun onDestroy() {
        runningServices -= javaClass.name
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        if (ongoingTasks.isNotEmpty()) onAppKilled()
        super.onTaskRemoved(rootIntent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (isForegroundService && android.os.Build.VERSION.SDK_INT >= 26)
            startForeground(notificationId(javaClass.name), notificationBuilder.setContentTitle(statusTitle).build())

        when {
            intent == null -> stopIfIdle()
            intent.getBooleanExtra("NotificationService:Internal:CANCEL_ALL", false) -> {
                (ongoingTasks + listOfNotNull(activeTask)).forEach { cancelTask(it) }
                stopIfIdle()
            }
            intent.hasExtra("NotificationService:Internal:CANCEL_NOTIFICATION") -> {
                val id = intent.getIntExtra("NotificationService:Internal:CANCEL_NOTIFICATION", 0)
                val task = notificationIds.entries.firstOrNull { it.value == id }?.key
                if (task != null) cancelTask(task) else notificationManager.cancel(id)
                dismissNotification()
                stopIfIdle()
            }
            else -> {
                val task = intent.getStringExtra("item") ?: intent.dataString ?: toString()
                cancelledTasks -= task
                if (task !in ongoingTasks) ongoingTasks += task
                activeTask = task
                handleIntent(intent)
            }
        }
        return START_NOT_STICKY
    }

    private fun cancelTask(task: String) {
        cancelledTasks += task
        notificationManager.cancel(notificationId(task))
    }

    /**
     * True once the job was cancelled by the user.
     */
    fun isCancelled(uri: String) = uri in cancelledTasks

    fun isUploadCanceled(uri: String) = isCancelled(uri)

    /**
     * True while the job's cancellation is under way: it was cancelled and is not finished yet.
     */
    fun isInProgress(uri: String) = isCancelled(uri)

    /**
     * The names the services give to ending a job once its work is handed on or done.
     */
    fun onTaskFinished(uri: String, stopIfDone: Boolean) = finishTask(uri, stopIfDone)
    fun finishUpload(uri: String, stopIfDone: Boolean) = finishTask(uri, stopIfDone)
    fun markPinged(uri: String, stopIfDone: Boolean) = finishTask(uri, stopIfDone)
    fun trackUpload(uri: String, stopIfDone: Boolean) = finishTask(uri, stopIfDone)

    /**
     * Ends a job. Its notification is removed unless the service keeps finished ones; with
     * stopIfDone, the service stops when no job is left.
     */
    fun finishTask(uri: String, stopIfDone: Boolean) {
        ongoingTasks -= uri
        cancelledTasks -= uri
        if (activeTask == uri) activeTask = ongoingTasks.lastOrNull()
        if (!isPersistent) notificationManager.cancel(notificationId(uri))
        if (stopIfDone) stopIfIdle()
    }

    private fun stopIfIdle() {
        if (ongoingTasks.isEmpty()) {
            if (isForegroundService && android.os.Build.VERSION.SDK_INT >= 26)
                stopForeground(true)
            stopSelf()
        }
    }

    /**
     * Removes a job's notification.
     */
    fun cancelNotification(uri: String) = notificationManager.cancel(notificationId(uri))
    fun resetNotification(uri: String) = cancelNotification(uri)
    fun dismissNotification(uri: String) = cancelNotification(uri)
    fun delete(uri: String) = cancelNotification(uri)
    fun clearNotification(uri: String) = cancelNotification(uri)

    /**
     * Shows a job in progress under key and returns the builder, so later updates reuse it. Without
     * a progress bar the progress shows as indeterminate; updates that only change the text or
     * the percentage do not alert again. cancelable or dismiss adds the action that cancels the job.
     */
    fun buildUploadNotification(
        key: String,
        description: String,
        uploadPercentage: Int = 0,
        indeterminate: Boolean = false,
        ongoing: Boolean = false,
        showProgress: Boolean = false,
        progressBar: Boolean = showProgress,
        showText: Boolean = false,
        cancelable: Boolean = false,
        dismiss: Boolean = cancelable,
        autoCancel: Boolean = !ongoing,
        silent: Boolean = false,
        builder: NotificationCompat.Builder = notificationBuilder
    ): NotificationCompat.Builder = builder.apply {
        if (dismiss && mActions.isEmpty())
            addNotificationAction(R.drawable.ic_close_24dp, android.R.string.cancel,
                makeCancelServiceIntent(key, Intent(this@NotificationService, this@NotificationService.javaClass).putExtra("NotificationService:Internal:CANCEL_NOTIFICATION", notificationId(key))))
        setAutoCancel(autoCancel)
        createNotificationBuilder(key, description, if (progressBar) uploadPercentage else 0, indeterminate || !progressBar, silent || showText, this)
    }

    /**
     * Shows that the job waits on the server: title and text, with the actions nb adds.
     */
    fun updateProgressNotification(uri: String, title: String, text: String, nb: ((NotificationCompat.Builder) -> Unit)? = null) =
        createNotificationBuilder(uri, "$title\n$text", 0, true, true, notificationBuilder.also { nb?.invoke(it) })

    fun post(uri: String, notification: Notification) =
        NotificationManagerCompat.from(this).notify(notificationId(uri), notification)

    /**
     * A pending intent that sends intent to this service, with a request code from id.
     */
    fun makeCancelServiceIntent(id: String, intent: Intent): PendingIntent =
        getServicePendingIntent(notificationId(id), intent, false)

    /**
     * Fills builder with a job's progress and posts it: the text's first line is the title, the
     * rest the text. Silent updates do not alert.
     */
    open fun createNotificationBuilder(
        uri: String,
        text: String,
        progress: Int,
        indeterminate: Boolean,
        silent: Boolean,
        notificationBuilder: NotificationCompat.Builder
    ): NotificationCompat.Builder = notificationBuilder.apply {
        setContentTitle(text.substringBefore('\n'))
        text.substringAfter('\n', "").takeIf { it.isNotEmpty() }?.let {
            setContentText(it)
            setStyle(NotificationCompat.BigTextStyle().bigText(it))
        }
        setProgress(100, progress, indeterminate)
        setOngoing(progress < 100 || indeterminate)
        setSilent(silent)
        post(uri, build())
    }

    /**
     * Shows a job in progress, optionally with an action that cancels it.
     */
    fun showProgress(uri: String, name: String, showCancelButton: Boolean = false) {
        val builder = notificationBuilder.setSubText(statusTitle)
        if (showCancelButton)
            builder.addNotificationAction(R.drawable.ic_close_24dp, android.R.string.cancel,
                makeCancelServiceIntent(uri, Intent(this, javaClass).putExtra("NotificationService:Internal:CANCEL_NOTIFICATION", notificationId(uri))))
        createNotificationBuilder(uri, "$name\n$footerText", 0, true, true, builder)
    }

    /**
     * Shows a finished notification of a job: its title, an action opening contentIntent, and a
     * red accent for destructive ones; nb adds the rest.
     */
    fun showNotification(
        icon: Int?,
        uri: String,
        title: String,
        contentIntent: PendingIntent? = null,
        destructive: Boolean = false,
        nb: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        val builder = notificationBuilder
            .setSmallIcon(icon ?: doneIcon)
            .setContentTitle(title)
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
        if (destructive) builder.setColor(getColor(R.color.error))
        nb?.invoke(builder)
        post(uri, builder.build())
    }

    /**
     * Reports a failed job. With a retry intent, tapping the notification sends the job again;
     * otherwise nextIntent is opened.
     */
    fun notifyFailure(
        retryIntent: Intent?,
        uri: String,
        text: String,
        desc: String?,
        nextIntent: PendingIntent?,
        silent: Boolean,
        nb: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        val retry = retryIntent?.let { makeCancelServiceIntent(uri, it) }
        showNotification(android.R.drawable.stat_notify_error, uri, text, retry ?: nextIntent) { builder ->
            desc?.let { builder.setContentText(it).setStyle(NotificationCompat.BigTextStyle().bigText(it)) }
            if (retry != null) builder.addNotificationAction(R.drawable.ic_refresh_24dp, R.string.retry, retry)
            builder.setSilent(silent)
            nb?.invoke(builder)
        }
        finishTask(uri, true)
    }

    /**
     * Reports a finished job; nextIntent opens its result. A persistent notification stays until
     * the user removes it.
     */
    fun notifySuccess(
        uri: String,
        text: String,
        desc: String?,
        nextIntent: PendingIntent?,
        persist: Boolean,
        nb: ((NotificationCompat.Builder) -> Unit)? = null
    ) {
        showNotification(doneIcon, uri, text, nextIntent) { builder ->
            desc?.let { builder.setContentText(it).setStyle(NotificationCompat.BigTextStyle().bigText(it)) }
            builder.setOngoing(persist).setAutoCancel(!persist)
            nb?.invoke(builder)
        }
        finishTask(uri, true)
    }
}
