/*
 * Refreshes the in-progress download notification with the file name and a downloading heading,
 * then reposts it under notificationId.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.setNotificationHeading
import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref
import app.display.ResourceHelper
import org.jetbrains.anko.notificationManager

class DownloadingNotifier(
    private val nameWithExtension: Ref.ObjectRef<String>,
    private val notificationId: Int
) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        activity.notificationBuilder?.setContentText(nameWithExtension.element)?.setNotificationHeading(
            ResourceHelper.getString(R.string.downloading_file)
        )
        // When the activity's builder is null, for example after completion or failure cleared it,
        // the elvis return skips notify entirely.
        activity.notificationManager.notify(
            notificationId,
            activity.notificationBuilder?.build() ?: return
        )
    }
}
