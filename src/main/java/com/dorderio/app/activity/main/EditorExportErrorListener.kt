/*
 * Handles a failed export from the editor. It clears the progress notification builder, logs the
 * error and removes the failed action from the head of pendingActions2. It then posts a warning
 * notification whose tap and button both open RedirectActivity on the report-issue target, marks
 * the download failed in FileNotificationService and starts the next queued action, so the queue
 * is worked through one action at a time.
 */
package com.dorderio.app.activity.main

import android.app.PendingIntent
import androidx.core.app.NotificationCompat
import com.dorderio.app.RedirectActivity
import com.dorderio.app.network.FileNotificationService
import com.dorderio.app.network.NotificationService
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.core.util.createNotificationChannelCompat
import com.dorderio.core.util.getPendingIntentFlags
import com.dorderio.invitations.R
import app.callbacks2.AppConfig
import com.dorderio.app.utilities.ViewUtils.createIntent
import kotlin.jvm.internal.Lambda
import app.core.logError
import org.json.JSONArray
import org.json.JSONObject
import org.jetbrains.anko.notificationManager
import app.display.accentColor
import app.display.formattedString
import app.display.ResourceHelper.isAtLeastNougat
import app.display.localizedString

internal class EditorExportErrorListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        // With the builder null, EditorExportProgressListener returns before notifying, so late
        // progress callbacks cannot overwrite this error notification.
        activity.notificationBuilder = null

        // Logs the response JSON when there is one, otherwise the callback string.
        logError(Exception(response?.toString() ?: callback))

        // poll removes the failed action. If no project is loaded, the action is still removed,
        // but no notification is posted and the next action is not started.
        activity.pendingActions2.poll()?.let { action ->
            activity.project?.let { project ->
                val notificationId = NotificationService.notificationId(action.toString())
                // For example, a project titled Party exporting to mp4 gives "Party.mp4".
                val notificationTitle = "${project.title}.${action.format.downloadFormat}"
                activity.createNotificationChannelCompat("2.info", localizedString(R.string.system))
                val builder = NotificationCompat.Builder(activity, "2.info")
                        .setSmallIcon(android.R.drawable.stat_sys_warning)
                        .setColor(accentColor(activity))
                        .setAutoCancel(true)
                        .setOngoing(false)
                        .setContentText(formattedString(R.string.failed_to_download_s, notificationTitle))
                // Below Nougat the app name is set as the title explicitly.
                if (!isAtLeastNougat())
                    builder.setContentTitle(AppConfig.appName)

                PendingIntent.getActivity(
                    activity,
                    notificationId,
                    createIntent(
                        activity, RedirectActivity::class.java,
                        arrayOf(
                            "index" to RedirectTarget.REPORT_ISSUE.ordinal,
                            "item" to action.format.downloadFormat + "_save_error"
                        )
                    ),
                    getPendingIntentFlags()
                ).let { pi ->
                    builder.setContentIntent(pi)
                    // The same PendingIntent serves both the content tap and the contact action
                    // button.
                    builder.addAction(
                            R.drawable.ic_send_24dp,
                            formattedString(R.string.contact_s, AppConfig.supportEmail),
                            pi
                    )
                }

                activity.notificationManager.notify(
                    notificationId,
                    builder.build()
                )

                FileNotificationService.failDownload(project.viewerUrlOrDefault, notificationTitle, action.toString())

                // peek, not poll: the next action stays at the head while it runs, which is where
                // the progress listener and this listener look for it.
                activity.pendingActions2.peek()?.let(activity::startVideoDownload)
            }
        }
    }
}
