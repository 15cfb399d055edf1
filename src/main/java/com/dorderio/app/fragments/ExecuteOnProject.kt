/*
 * Runs a PDF action on a project whose pages are loaded, and does nothing once the fragment is no
 * longer alive. It first clears the saved and shown status. Actions with an export format start
 * the converter, while MERGE_PDF either asks for another file or opens the merge screen. When
 * either path cannot go ahead at once, the project is parked in the fragment's pending export
 * fields.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Project
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.exportPdf
import com.dorderio.app.utilities.startConverter
import com.dorderio.app.utilities.getPrefs
import com.dorderio.core.util.requestPermissionsForFragment
import com.dorderio.core.util.showFragmentToast
import com.dorderio.invitations.R
import app.display.removePreference
import app.core.isAlive

internal class ExecuteOnProject(
    private val files: ConvertFiles,
    private val action: PdfConvertService.Action
) : (Project) -> Unit {
    override fun invoke(project: Project) {
        if (files.isAlive()) {
            getPrefs().removePreference("prefsKeyConvertStatus")
            files.setStatus(null)

            val exportFormat = action.exportFormat

            if (exportFormat != null) {
                // Splitting needs at least two pages. For example, a one-page project only shows a
                // toast.
                if (action == PdfConvertService.Action.SPLIT_PDF && project.pages.size < 2)
                    files.showFragmentToast(files.getString(R.string.pdf_has_only_one_page_and_cannot_be_split))
                else {
                    // A false return parks the export on the fragment with pendingDownload false.
                    if (!files.startConverter(project, exportFormat, "feed")) {
                        files.pendingProjectForExportTitle = project
                        files.pendingExportFormat = exportFormat
                        files.pendingDownload = false
                    }
                }
            } else if (action == PdfConvertService.Action.MERGE_PDF) {
                // With fewer than two items in the list, merging first asks for another PDF.
                if (files.items.size < 2)
                    files.pickFilesForAction(action)
                else if (files.requestPermissionsForFragment(
                        9001,
                        "android.permission.READ_EXTERNAL_STORAGE",
                        "android.permission.WRITE_EXTERNAL_STORAGE"
                    )
                )
                    files.openPdfMerge(project)
                else {
                    // Permission is still being requested with code 9001, so the project is parked
                    // with no format and pendingDownload true.
                    files.pendingProjectForExportTitle = project
                    files.pendingExportFormat = null
                    files.pendingDownload = true
                }
            } else {
                // Any action with no export format other than MERGE_PDF ends here and throws.
                throw IllegalStateException()
            }
        }
    }
}
