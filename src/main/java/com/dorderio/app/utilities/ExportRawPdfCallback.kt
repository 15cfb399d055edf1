/*
 * Finishes a raw PDF export by either sharing the file or recording it as a download. It returns
 * early when dismissProgress2 reports false. When sharing, the file goes through the app's
 * FileProvider into a share intent. Otherwise it is registered with the system DownloadManager,
 * and a cmdFileDownloaded event is posted with an open action for its path. A null file ends in a
 * toast in either mode.
 */
package com.dorderio.app.utilities

import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.net.Uri
import androidx.core.content.FileProvider
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.network.Format
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.toJsonWithType
import com.dorderio.invitations.R
import app.model.FileUploadEvent
import app.core.logThrowable
import app.display.getString
import app.system.downloadManager
import app.callbacks2.StringListType
import java.io.File

internal class ExportRawPdfCallback(
    private val share: Boolean,
    file: File?,
    private val packageName: String?,
    private val project: Project,
    private val thisExportRawPdf: ToolbarActivity
) : (ToolbarActivity) -> Unit {

    private val pdfWithOptions = file

    override fun invoke(activity: ToolbarActivity) {
        if (!activity.dismissProgress2()) return

        if (share && pdfWithOptions != null) {
            // The authority comes from the activity's package: "com.example" gives
            // "com.example.fileprovider". It must match the app's declared provider, or
            // getUriForFile throws.
            val pdf: Uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", pdfWithOptions)
            // A read grant is made only when a target package was given.
            packageName?.let { activity.grantUriPermission(it, pdf, FLAG_GRANT_READ_URI_PERMISSION) }
            val intentShare = createShareIntent(project, listOf(pdf), packageName, Format.PDF.label)

            activity.startActivity(intentShare)
        } else {
            if (pdfWithOptions != null) {
                val webUrl = Project.projectFromPath(pdfWithOptions.path).viewerUrlOrDefault

                try {
                    // Any failure here is logged and swallowed, so the event below is still
                    // posted.
                    thisExportRawPdf.downloadManager.addCompletedDownload(pdfWithOptions.name, getString(R.string.export), true, getMimeTypeByExtension("pdf"), pdfWithOptions.path, pdfWithOptions.length(), true)
                } catch (t: Throwable) {
                    logThrowable(6, t)
                }

                // The message is the finished text and the file name on two lines, and the path
                // list is serialized as JSON for the OPEN action.
                Event(
                    "cmdFileDownloaded",
                    FileUploadEvent("cmdFileDownloaded", webUrl, 0, 100, false, true,
                        "${getString(R.string.finished)}\n${pdfWithOptions.name}",
                        FileAction.OPEN,
                        listOf(pdfWithOptions.path).toJsonWithType(StringListType()))
                ).post(0L)
            } else {
                // Reached in both share and download mode whenever the file is null.
                toastCantProcessRequest(thisExportRawPdf)
            }
        }
    }

}
