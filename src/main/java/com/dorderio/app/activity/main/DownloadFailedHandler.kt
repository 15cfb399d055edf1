/*
 * Handles a failed download for the design editor. It replaces the progress notification with a
 * warning that links to an issue-report screen, reports the failure to FileNotificationService,
 * and then starts the next queued pending action. The notification channel is created before the
 * builder uses it. The same notificationId is reused, so the warning takes the place of the
 * progress notification.
 */
package com.dorderio.app.activity.main

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.Project
import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.util.createNotificationChannelCompat
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.invitations.R
import app.callbacks2.AppConfig
import kotlin.jvm.internal.Ref
import app.display.ResourceHelper
import org.jetbrains.anko.notificationManager
import com.dorderio.app.utilities.ViewUtils

class DownloadFailedHandler(
    private val notificationId: Int,
    private val nameWithExtension: Ref.ObjectRef<String>,
    private val project: Project,
    private val export: DesignEditorActivity.PendingAction,
    private val designEditor: DesignEditorActivity,
    private val format: Format
) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        // Clearing the builder makes DownloadingNotifier return early instead of posting progress
        // over the error shown below.
        activity.notificationBuilder = null
        val notificationManager = activity.notificationManager
        // On Android 8 and later a notification can only be posted to a channel that exists, so
        // the channel is created first.
        activity.createNotificationChannelCompat(
            "2.info",
            ResourceHelper.getString(R.string.system)
        )
        val errorNotification =
            NotificationCompat.Builder(activity, "2.info")
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setColor(ResourceHelper.getToolbarAccentColor(activity))
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentText(
                    ResourceHelper.getStringWithArgs(
                        R.string.failed_to_download_s,
                        nameWithExtension.element
                    )
                )

        if (!ResourceHelper.isAtLeastNougat())
            errorNotification.setContentTitle(AppConfig.appName())

        // The request code is notificationId, so PendingIntents for different notifications are
        // not treated as the same one. The item extra takes the form of the download format
        // followed by _save_error.
        val reportDownloadErrorIntent = PendingIntent.getActivity(
            activity,
            notificationId,
            ViewUtils.createIntent(
                activity,
                RedirectActivity::class.java,
                arrayOf(
                    "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                    "item" to "${format.downloadFormat}_save_error"
                )
            ),
            getPendingIntentFlags()
        )

        // The same PendingIntent serves as both the tap target and the contact action button.
        errorNotification.setContentIntent(reportDownloadErrorIntent)
        errorNotification.addAction(
            R.drawable.ic_send_24dp,
            ResourceHelper.getStringWithArgs(R.string.contact_s, AppConfig.supportName()),
            reportDownloadErrorIntent
        )

        // Posting under the progress notification's id replaces it rather than adding a second
        // notification.
        notificationManager.notify(notificationId, errorNotification.build())

        // The pending action is passed as its toString() text.
        FileNotificationService.failDownload(
            project.viewerUrlOrDefault,
            nameWithExtension.element,
            export.toString()
        )

        // Queued work continues after a failure the same way as after a success.
        activity.pendingActions2.peek()?.let { it ->
            designEditor.startVideoDownload(it)
        }
    }
}
