/*
 * Finishes a download for the design editor: it clears and cancels the progress notification, may
 * register the file with the system download manager, and posts a cmdFileDownloaded event to the
 * UI. It then either redirects into the add-to-video flow or shares the file with a target
 * package. The file and its display name are read through Ref.ObjectRef holders when the handler
 * runs, so values the caller assigns after construction are the ones used. Afterwards the next
 * queued pending action, if there is one, is started.
 */
package com.dorderio.app.activity.main

import android.content.Intent
import androidx.core.content.FileProvider
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.canAddToVideo
import com.dorderio.app.utilities.createShareIntent
import com.dorderio.app.utilities.getMimeTypeOrDefault
import com.dorderio.core.util.toJsonWithType
import com.dorderio.invitations.R
import app.callbacks2.AppConfig
import java.io.File
import kotlin.jvm.internal.Ref
import app.core.AppLogger
import app.model.FileUploadEvent
import app.display.ResourceHelper
import app.system.downloadManager
import org.jetbrains.anko.notificationManager
import app.ui.WildStringListTypeToken
import com.dorderio.app.utilities.ViewUtils

class DownloadCompleted(
    private val notificationId: Int,
    private val namePrefix: String,
    private val file: Ref.ObjectRef<File>,
    private val sharing: Boolean,
    private val nameWithExtension: Ref.ObjectRef<String>,
    private val shareToPackage: String,
    private val mimeType: String,
    private val extension: String?,
    private val project: Project,
    private val designEditor: DesignEditorActivity
) : (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        // Dropping the builder makes DownloadingNotifier return without reposting the notification
        // that the next line cancels.
        activity.notificationBuilder = null
        activity.notificationManager.cancel(notificationId)

        // Add to the download manager when there is no name prefix
        if (namePrefix.isEmpty()) {
            // Registration failures are logged and swallowed, so the event, share and queue steps
            // below still run.
            try {
                // Both boolean flags are true: the file is marked as scannable by the media
                // scanner, and the system shows its own completion notification.
                activity.downloadManager.addCompletedDownload(
                    file.element.name,
                    ResourceHelper.getStringWithArgs(
                        R.string.s_download,
                        AppConfig.appName()
                    ),
                    true,
                    mimeType,
                    file.element.path,
                    file.element.length(),
                    true
                )
            } catch (t: Throwable) {
                AppLogger.logThrowable(6, t)
            }
        }

        // Broadcast to the UI
        Event(
            "cmdFileDownloaded",
            FileUploadEvent(
                event = "cmdFileDownloaded",
                uri = file.element.path,
                notificationId = 0,
                progress = 100,
                isIndeterminate = false,
                isExpectUserAction = !sharing,
                status = "${
                    ResourceHelper.getString(
                        if (sharing)
                            R.string.processing
                        else
                            R.string.download_complete
                    )
                }\n${nameWithExtension.element}",
                action = if (!sharing) FileAction.OPEN else null,
                data = ViewUtils.listOf(file.element.path).toJsonWithType(
                    WildStringListTypeToken()
                )
            )
        ).post(0L)

        // Open now
        when {
            // This case is checked first, so a video shared to this app's own package goes to the
            // add-to-video flow even when sharing is true. If neither case matches, nothing is
            // opened and the UI event is the only result.
            shareToPackage == App.THIS.packageName && mimeType.contains("video") && canAddToVideo() -> RedirectTarget.ADD_TO_VIDEO.redirectFromVideo(
                activity,
                RedirectTarget.VideoRedirect(
                    uri = file.element.path,
                    extension = extension
                )
            )
            sharing -> {
                // The authority is the package name plus .fileprovider, so it must match a
                // provider declared for this app, or getUriForFile throws.
                val fileUri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.fileprovider",
                    file.element
                )
                // The receiving package gets read access only to this content URI; without the
                // grant it could not open the file.
                activity.grantUriPermission(shareToPackage, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

                val intentToShareMedia = createShareIntent(
                    project,
                    ViewUtils.listOf(fileUri),
                    shareToPackage,
                    getMimeTypeOrDefault(extension ?: "")
                )
                // Starts the share target in a new task.
                intentToShareMedia.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intentToShareMedia)
            }
        }

        // The head of pendingActions2, when present, is passed to designEditor's
        // startVideoDownload, so the next export follows this one.
        activity.pendingActions2.peek()?.let { it ->
            designEditor.startVideoDownload(it)
        }
    }
}
