/*
 * Runs PDF conversion jobs (split, merge, shrink, convert to JPG, PNG or DOC) on top of
 * PdfUploadService, with its own progress preference key and event commands. shouldProcess runs
 * first: it resolves the Action for a path and stores it, with the shrink and project flags, in
 * fields that isPathUploadAllowed, notificationTag and uploadTitle read. uploadProcessedFile then
 * uses that Action to decide whether the job produced several files. It posts a success
 * notification that opens RedirectActivity. For single-file results it also saves an OnDownload
 * record keyed by the export URL and starts PdfExportService.
 */
package com.dorderio.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import com.dorderio.app.RedirectActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.FileAction
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.ExportFormat
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.prefs
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.pendingIntentFlags
import com.dorderio.core.util.startServiceCompat
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.dorderio.app.utilities.createIntent
import app.core.logError
import app.core.logInfo
import app.core.logThrowable
import app.display.formatString
import app.display.putObjectDefault
import app.display.removePreference
import app.display.storeInt
import app.display.string
import app.model.FileUploadEvent

class PdfConvertService : PdfUploadService(
    prefsKeyProgress = "prefsKeyConvertStatus",
    eventCmdProgress = "cmdPdfConvertProgress",
    eventCmdSuccess = "cmdPdfConvertSuccess",
    eventCmdFail = "cmdPdfConvertFail"
) {
    /**
     * exportFormat builds the download key and the export request, and canHandleOffline feeds
     * isPathUploadAllowed. MERGE_PDF has no exportFormat, but it always counts as producing
     * several files, so the non-null assertions below are never reached for it.
     */
    enum class Action(
        val exportFormat: ExportFormat? = null,
        val canHandleOffline: Boolean = false
    ) {
        SPLIT_PDF(
            ExportFormat.PDF,
            canHandleOffline = true
        ),
        MERGE_PDF(
            canHandleOffline = true
        ),
        SHRINK_PDF(ExportFormat.SMALL_PDF),
        PDF_TO_JPG(
            ExportFormat.JPG,
            canHandleOffline = true
        ),
        PDF_TO_PNG(
            ExportFormat.PNG,
            canHandleOffline = true
        ),
        PDF_TO_DOC(ExportFormat.DOC);

        /**
         * Shown by uploadTitle and as the label of the notification action button.
         */
        val title: String
            get() = when (this) {
                SPLIT_PDF -> string(R.string.split_pdf)
                MERGE_PDF -> string(R.string.merge_pdfs)
                SHRINK_PDF -> string(R.string.shrink_pdf_file_size)
                PDF_TO_JPG -> formatString(R.string.convert_to_s, "JPG")
                PDF_TO_PNG -> formatString(R.string.convert_to_s, "PNG")
                PDF_TO_DOC -> formatString(R.string.convert_to_s, "DOC")
            }

        companion object
    }

    /**
     * Set by shouldProcess and stays null until it finds an action.
     */
    var currentAction: Action? = null
    var shrinkRequested = false
    var projectAvailable = false

    override val notificationTag get() = currentAction?.name

    /**
     * Every condition must hold. SHRINK_PDF and PDF_TO_DOC are not offline-capable, so they always
     * give false here.
     */
    override fun isPathUploadAllowed() = projectAvailable && !shrinkRequested && currentAction.let { it?.canHandleOffline == true && isPdfFreeFlavor }

    override val upgradeReason = "Convert bigger PDF"

    override val uploadTitle: String get() = currentAction?.title ?: super.uploadTitle

    class ProjectTypeToken : TypeToken<Project>()

    class ImportStatusTypeToken : TypeToken<FileUploadEvent>()

    override fun shouldProcess(path: String, intent: Intent): Boolean {
        val index: Int
        /**
         * The index is saved per path so that a later call for the same path without the extra can
         * still recover the action.
         */
        if (intent.hasExtra("index")) {
            index = intent.getIntExtra("index", -1)
            if (path.isNotEmpty())
                prefs.storeInt("prefsKeyPdfConversionForPath_$path", index)
        } else
            index = if (path.isNotEmpty()) prefs.getInt("prefsKeyPdfConversionForPath_$path", -1) else -1

        /**
         * An index of -1 means no action was found, so the error is logged and the path is not
         * processed.
         */
        currentAction = if (index > -1) Action.values()[index] else {
            logError(IllegalStateException("No action passed to PdfConvertService"))
            return false
        }

        shrinkRequested = intent.getBooleanExtra("shrink", false)
        /**
         * True unless a PROJECT extra parses with isRawPdf equal to false; a missing extra,
         * project or flag all count as available.
         */
        projectAvailable = intent.extras?.let { it.getJsonExtraFromBundle("PROJECT", ProjectTypeToken()) as Project? }?.isRawPdf != false

        if (path.isNotEmpty()) {
            logInfo("About to upload $path for: $currentAction")

            // Clear the import status if we have now imported the PDF
            val importStatus: FileUploadEvent? = try {
                val json = prefs.getString("prefsKeyPdfImportStatus", null)
                // A stored "{}" is treated like no status at all.
                if (json != null && json != "{}") json.fromJson(ImportStatusTypeToken()) else null
            } catch (t: Throwable) {
                logThrowable(6, t)
                null
            }
            // Only a pending import for this exact path is cleared, and its success event is
            // posted.
            if (importStatus?.uri == path) {
                prefs.removePreference("prefsKeyPdfImportStatus")
                Event("cmdPdfImportSuccess").post(0L)
            }
        }

        return true
    }

    override fun uploadProcessedFile(
        url: String,
        path: String,
        name: String,
        numberOfPages: Int,
        intent: Intent,
        resultIntent: Intent?
    ) {
        // Without an action there is nothing to convert, so only a plain message is shown for the
        // URL.
        val action = currentAction
        if (action == null) {
            notifyMessage(null, url)
            return
        }
        val p: SharedPreferences = prefs
        var pages: IntArray? = intent.getIntArrayExtra("PAGES")
        val zip = intent.getBooleanExtra("zip", false)
        val shrink = intent.getBooleanExtra("shrink", false)
        val shareToPackage = intent.getStringExtra("SHARE_TO_PACKAGE")
        val localPath = path
        // After this, a repeat shouldProcess for the path without an index extra finds no action.
        p.removePreference("prefsKeyPdfConversionForPath_$localPath")
        // Example: PDF_TO_JPG with no PAGES on a 5-page file gives true. With PAGES [0,2], or on a
        // 1-page file, it gives false.
        val producedMultipleFiles: Boolean = when (action) {
            Action.SPLIT_PDF -> pages == null
            Action.MERGE_PDF -> true
            Action.SHRINK_PDF, Action.PDF_TO_DOC -> false
            Action.PDF_TO_JPG, Action.PDF_TO_PNG -> pages == null && numberOfPages > 1
        }
        // One id per URL, never 0
        val notificationIds = NotificationService.notificationIds
        // Taking the id from the shared map keeps the same request code, and so the same
        // PendingIntent, for repeated results of one URL.
        val notificationId = notificationIds.getOrPut(url) { url.hashCode().let { if (it == 0) 1 else it } }
        val resultPi = PendingIntent.getActivity(
            this, notificationId, createIntent(
                this, RedirectActivity::class.java,
                "index" to RedirectTarget.CONVERT.ordinal,
                "item" to url,
                "argAction" to action.name
            ), pendingIntentFlags
        )
        // A split of the whole document (no PAGES) needs at least two pages. A 1-page file gets an
        // explanatory message instead of a success.
        if (action == Action.SPLIT_PDF && producedMultipleFiles && numberOfPages < 2)
            notifyMessage(null, url, string(R.string.pdf_has_only_one_page_and_cannot_be_split), name, FileAction.UPLOAD_OTHER)
        else {
            if (producedMultipleFiles)
                // For several output files, a project is created from the local path.
                Project.projectFromPath(localPath, this, p)

            // The notification counts as finished only for several output files; single-file
            // results go on to the export below.
            notifyUploadSuccess(url, action = FileAction.valueOf(action.name), nextIntent = resultPi, finished = producedMultipleFiles) {
                when (action) {
                    Action.SPLIT_PDF -> it.addAction(R.drawable.ic_call_split_24dp, action.title, resultPi)
                    Action.MERGE_PDF -> it.addAction(R.drawable.ic_call_merge_24dp, action.title, resultPi)
                    Action.SHRINK_PDF -> it.addAction(R.drawable.ic_trending_down_24dp, action.title, resultPi)
                    Action.PDF_TO_JPG, Action.PDF_TO_PNG -> it.addAction(R.drawable.ic_photo_library_24dp, action.title, resultPi)
                    Action.PDF_TO_DOC -> it.addAction(R.drawable.ic_insert_drive_file_24dp, action.title, resultPi)
                }
            }

            // Single-file results are handled here: the finish signal, notification cleanup and
            // tracking happen before the export starts.
            if (!producedMultipleFiles) {
                finishedKey?.let {
                    signalFinished(it, cancel = false)
                }

                clearNotification(localPath)
                trackUpload(url, true)

                // The passed project gets the URL as its encoded id; without one, a project is
                // built from the URL, name and path.
                val project =
                    intent.extras?.let { it.getJsonExtraFromBundle("PROJECT", ProjectTypeToken()) as Project? }?.apply {
                        setEncodedId(url)
                    } ?: Project.projectFromUrl(url, name, path)

                // With no selection, every page is used; for example, 3 pages give [0, 1, 2].
                if (pages == null)
                    pages = (0 until numberOfPages).toList().toIntArray()

                // This is keyed by the export format's URL, so the later download of that export
                // can find its sharing settings.
                p.putObjectDefault(
                    "prefsKeyShareAfterDownload_${action.exportFormat!!.buildUrl(url)}",
                    OnDownload(
                        project,
                        pages.toList(),
                        shareToPackage,
                        when (action) {
                            Action.SPLIT_PDF, Action.MERGE_PDF, Action.SHRINK_PDF -> Format.PDF
                            Action.PDF_TO_JPG -> Format.JPG
                            Action.PDF_TO_PNG -> Format.PNG
                            Action.PDF_TO_DOC -> Format.DOC
                        },
                        zip,
                        false
                    )
                )
                // A split only reaches here with explicit pages; the export splits only when the
                // shrink extra was also set.
                startServiceCompat(
                    PdfExportService.createIntent(
                        this, project, url, name, action.exportFormat!!, pages!!,
                        shouldSplit = action == Action.SPLIT_PDF && shrink
                    )
                )
            }
        }
    }
}
