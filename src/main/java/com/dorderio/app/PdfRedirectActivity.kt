/*
 * Takes a PDF handed over by an intent, copies it into a temporary folder, then opens a matching
 * imported project in the design editor, imports the file as a new project, or shows it in the PDF
 * viewer. All routing happens inside the callback of fileFrom in handleFile. The progress dialog
 * works both as the cancel signal and as the owner of cleanup, because its dismiss listener
 * deletes the temporary copy and finishes the activity. editImportedPdf and viewPdf are the end
 * routes, and each logs an analytics event first.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.fetchProjectWithId
import com.dorderio.app.utilities.findImportedPdf
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.getTempContentUriFolder
import com.dorderio.app.utilities.importPdfWithDefaults
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isPdfApp
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.openPdfViewer
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.pdfActions
import com.dorderio.core.util.createAlertCompatSelector
import com.dorderio.core.util.deleteFile
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.iToast
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.showCompat
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import app.display.getStringWithArgs
import app.display.putString
import app.display.stringOf
import java.io.File
import com.dorderio.app.utilities.startActivityWithExtras
import app.callbacks2.Analytics

class PdfRedirectActivity : FileHandlerActivity() {
    /**
     * Sign-in is required in every build except the PDF app.
     */
    override val requiresSignIn get() = !isPdfApp()

    override val layoutId get() = R.layout.activity_container_no_toolbar

    override fun handleFile() {
        Analytics.logSimpleEvent("Open PDF in exampleApp")

        val userPrefs = getPrefs()

        // The trailing lambda receives the copied file, or null if it could not be read, and an
        // external path that could not be accessed directly; acquiredFileName updates the progress
        // text once the name is known.
        fileFrom(
            intent,
            getTempContentUriFolder(),
            acquiredFileName = {
                progressDialog?.setProgressMessage(getStringWithArgs(R.string.fetching_file_s, it))
            }
        ) { file, inaccessibleExternalPath ->
            if (!isProgressShowing()) {  // Cancelled
                // A progress dialog that is no longer showing means the user cancelled, so the
                // copy is deleted and nothing else runs.
                file?.deleteFile()
                return@fileFrom
            }

            if (file == null)
                iToastRes(R.string.unable_to_read_selected_pdf).also { finish() }
            else {
                // The original external path is stored under a key built from the temporary path,
                // so it can be looked up later from the copy.
                inaccessibleExternalPath?.let { userPrefs.putString("prefsKeyOriginalPathForPath_${file.path}", it) }

                // From here on, dismissing the progress dialog deletes the copy and closes the
                // activity, so a route that keeps the file must clear this listener first.
                progressDialog?.setOnDismissListener {
                    file.deleteFile()
                    finish()
                }

                // Marks files served by this app's own FileProvider, whose authority is the
                // package name followed by ".fileprovider".
                val isFromThisApp = intent?.data?.authority == "$packageName.fileprovider"

                // The imported-project lookup runs only for files from other apps when no user is
                // signed in.
                if (!isFromThisApp && isNotLoggedIn()) {
                    findImportedPdf(file.name) { project ->
                        var madeSelection = false

                        // The free flavor with an existing project lets the user choose between
                        // editing the project and viewing the file.
                        if (isPdfFreeFlavor && project != null)
                            showCompat(
                                createAlertCompatSelector(
                                    title = stringOf(R.string.select_an_option),
                                    items = listOf(
                                        stringOf(R.string.edit),
                                        stringOf(R.string.view_annotate_sign)
                                    ),
                                    onClick = {
                                        madeSelection = true
                                        when (it) {
                                            // The indexes follow the order of items above: 0 is
                                            // edit and 1 is view.
                                            0 -> project.editImportedPdf()
                                            1 -> viewPdf(file, isFromThisApp, inaccessibleExternalPath)
                                        }
                                    }
                                )
                            )?.apply {
                                pdfActions.actionList.set(findViewById<View>(R.id.select_dialog_listview))
                                // The listener is cleared before the progress dialog is dismissed,
                                // so the file the selector still needs is not deleted.
                                progressDialog?.setOnDismissListener(null)
                                dismissProgress()
                                // Cleanup runs only if the selector closes without a choice; a
                                // choice leaves the file to the chosen route.
                                setOnDismissListener {
                                    if (!madeSelection) {
                                        file.deleteFile()
                                        finish()
                                    }
                                }
                            } ?: run {
                                // When no selector was shown, dismissing progress fires the
                                // listener from handleFile, which deletes the file and finishes.
                                dismissProgress()
                            }
                        else {
                            // With no matching project, the PDF app views the file and other
                            // builds import it as a new project tagged "action_view".
                            project?.editImportedPdf() ?: run {
                                if (isPdfApp())
                                    viewPdf(file, isFromThisApp, inaccessibleExternalPath)
                                else {
                                    importPdfWithDefaults(
                                        Project.createProject(
                                            file.path,
                                            file.name,
                                            file.path,
                                            inaccessibleExternalPath
                                        ),
                                        "action_view"
                                    )
                                }
                            }
                        }
                    }
                } else if (isPdfApp()) {
                    // Reached when the file came from this app or nobody is signed in; outside
                    // the PDF app nothing more happens here.
                    progressDialog?.setProgressMessage(stringOf(R.string.loading))
                    viewPdf(file, isFromThisApp, inaccessibleExternalPath)
                }
            }
        }
    }

    /**
     * Fetches the full project by encodedId, then opens DesignEditorActivity with its JSON under
     * "argProject", or shows a request error if nothing came back.
     */
    private fun Project.editImportedPdf() {
        Analytics.logSimpleEvent("PDF editor shortcut")
        fetchProjectWithId(encodedId) { project ->
            if (project != null) {
                iToast(getStringWithArgs(R.string.opening_pdf_project_named_s, title))
                startActivityWithExtras(
                    DesignEditorActivity::class.java,
                    "argProject" to project.toJsonString()
                )
            } else {
                showRequestError()
            }

            // Clearing the listener stops the cleanup in handleFile from running once this route
            // has taken over.
            progressDialog?.setOnDismissListener(null)

            finish()
        }
    }

    private fun viewPdf(file: File, isFromThisApp: Boolean, inaccessibleExternalPath: String?) {
        Analytics.logSimpleEvent("PDF viewer shortcut")
        openPdfViewer(file, isFromThisApp, inaccessibleExternalPath)
    }

    override val permissionRationaleRes: Int
        get() = R.string.s_needs_access_to_your_external_storage_for_you_to_import_a_pdf

}
