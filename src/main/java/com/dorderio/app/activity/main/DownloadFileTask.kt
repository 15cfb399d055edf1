/*
 * Saves an export that arrives as a base64 data URL to a file on a background thread and reports
 * back through uiThread callbacks. It derives the MIME type, adds an extension when the name has
 * none, and picks a shared folder when sharing to another app or the downloads folder otherwise.
 * It then finds a free file name, posts a downloading notice, writes the decoded bytes and posts
 * DownloadCompleted. Any throwable is logged and handed to DownloadFailedHandler.
 */
package com.dorderio.app.activity.main

import android.os.Environment
import org.jetbrains.anko.AnkoAsyncContext
import com.dorderio.app.model.Project
import com.dorderio.app.network.Format
import com.dorderio.app.utilities.App
import app.callbacks2.AppConfig
import app.core.AppLogger
import org.jetbrains.anko.uiThread
import app.display.ResourceHelper
import java.io.File
import kotlin.jvm.internal.Ref

internal class DownloadFileTask(
    private val dataUrl: String,
    private val nameWithExtension: Ref.ObjectRef<String>,
    private val nonEmptyName: String,
    private val shareToPackage: String?,
    private val notificationId: Int,
    private val project: Project,
    private val activity: DesignEditorActivity,
    private val export: DesignEditorActivity.PendingAction,
    private val format: Format
) : (AnkoAsyncContext<DesignEditorActivity>) -> Unit {
    override fun invoke(uiContext: AnkoAsyncContext<DesignEditorActivity>) {
        try {
            // For data:image/png;base64,... this gives image/png.
            val mime = dataUrl.substringBefore(';').substringAfter("data:")
            var nonEmptyName = nonEmptyName

            if (!nonEmptyName.contains('.'))
                // Appends the key whose mapped MIME type matches, so a name card with image/png
                // becomes card.png when the map holds png to image/png.
                AppConfig.mimeTypes.entries.firstOrNull { it.value == mime }?.let { nonEmptyName += ".${it.key}" }

            // Stored in the shared ref so the notifier and the completion or failure handlers all
            // see the final name.
            nameWithExtension.element = nonEmptyName

            val share = shareToPackage != null
            val shareToOtherApp = share && shareToPackage != App.THIS.packageName
            val prefix = if (shareToOtherApp) "temp_" else ""
            val folder: File

            if (shareToOtherApp) {
                val externalFolder = ResourceHelper.externalDirectory
                folder = File(externalFolder, if (mime.contains("video")) "shared_videos" else "shared_images")
                folder.mkdirs()
                var sharedDownloadFile = File(folder, prefix + nameWithExtension.element)

                // An old shared copy with the same temp name is deleted so the name can be reused.
                if (sharedDownloadFile.exists())
                    sharedDownloadFile.delete()
            } else {
                // If the activity has already been collected, the task returns without writing or
                // reporting anything.
                folder = ResourceHelper.getExternalFolder(uiContext.weakRef.get() ?: return, Environment.DIRECTORY_DOWNLOADS)
            }

            val base = "${prefix}${nameWithExtension.element}"
            var downloadFile = File(folder, base)

            val baseName = downloadFile.nameWithoutExtension
            val ext = downloadFile.extension
            // If card.png is taken, the loop tries card_1.png, then card_2.png, and so on.
            var i = 1

            // Append a numeric suffix until the file name is free
            while (downloadFile.exists())
                downloadFile = File(folder, "$baseName" + "_${i++}" + if (ext.isNotEmpty()) ".$ext" else "")

            val downloadFileF = downloadFile

            uiContext.uiThread(DownloadingNotifier(nameWithExtension, notificationId))

            // Decodes only the text after ;base64, and streams it into the file, and use closes
            // both streams.
            downloadFile.outputStream().use { out -> dataUrl.substringAfter(";base64,").let(AppLogger::decodeBase64).inputStream().use { it.copyTo(out) } }

            uiContext.uiThread(DownloadCompleted(notificationId, prefix, Ref.ObjectRef<File>().apply { element = downloadFileF }, share, nameWithExtension, shareToPackage ?: "", mime, ext, project, activity))
        } catch (e: Throwable) {
            AppLogger.logError(e)
            uiContext.uiThread(DownloadFailedHandler(notificationId, nameWithExtension, project, export, activity, format))
        }
    }
}
