/*
 * A RecyclerView callback that clears the notification for a url and then runs an action on a
 * project through ConvertFiles.execute. The cancel goes through PdfConvertService when that
 * service is listed as running, and otherwise straight to the notification manager. With a null
 * project it only cancels the notification.
 */
package com.dorderio.app.fragments

import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Project
import com.dorderio.app.network.NotificationService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.core.util.startServiceCompat
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.notificationManager

internal class ExecuteOnLaidOut(
    private val files: ConvertFiles,
    private val url: String,
    private val action: PdfConvertService.Action,
    private val project: Project?
) : (RecyclerView) -> Unit {
    override fun invoke(p1: RecyclerView) {
        files.activity?.let { activity ->
            val notificationId = NotificationService.notificationId(url)
            // A running service cancels its own notification, otherwise it is cancelled directly
            if (PdfConvertService::class.java.name in NotificationService.runningServices)
                activity.startServiceCompat(
                    activity.intentFor<PdfConvertService>(
                        "NotificationService:Internal:CANCEL_NOTIFICATION" to notificationId
                    )
                )
            else
                activity.notificationManager.cancel(notificationId)
        }
        project?.let { files.execute(action, it) }
    }
}
