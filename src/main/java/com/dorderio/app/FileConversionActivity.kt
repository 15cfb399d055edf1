/*
 * Takes a file shared into the app and routes it by type: images and DOC/DOCX files go to
 * ConvertToPdfService, PDFs open a selector dialog whose choices lead to the editor, the viewer or
 * a PdfConvertService action, and anything else is rejected. FileHandlerActivity.onCreate shows
 * the progress dialog and reaches handleFile only after the file, sign-in and permission checks
 * pass. Whether that progress dialog is still showing tells a fetch callback if the user has
 * already backed out. pendingFilePath links the PDF editor and viewer choices to
 * onEventMainThread, which closes the activity when a matching cancellation event arrives.
 */
package com.dorderio.app

import android.view.View
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.network.ConvertToPdfService
import com.dorderio.app.network.PdfConvertService
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.importPdfTracked
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.redirectToSignUp
import com.dorderio.app.utilities.test.TestKey
import com.dorderio.app.utilities.test.pdfActions
import com.dorderio.app.utilities.viewPdf
import com.dorderio.core.util.ImageProvider
import com.dorderio.core.util.createAlertCompatSelector
import com.dorderio.core.util.deleteSafely
import com.dorderio.core.util.fileFrom
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.setProgressMessage
import com.dorderio.core.util.showSafely
import com.dorderio.core.util.startServiceCompat
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import app.callbacks2.Analytics
import org.jetbrains.anko.intentFor
import app.display.getStringById
import app.display.getStringWithArgs
import app.display.storeString
import java.io.File

class FileConversionActivity : FileHandlerActivity() {
    /**
     * Holds the path of the PDF handed to the editor or viewer; while it is empty,
     * onEventMainThread ignores every event.
     */
    var pendingFilePath = ""

    /**
     * The free flavor lets signed-out users past the base-class gate, so each format branch below
     * makes its own sign-in check.
     */
    override val requiresSignIn: Boolean
        get() = !isPdfFreeFlavor

    override fun handleFile() {
        Analytics.logEvent("Share to ExampleApp")
        val userPrefs = getPrefs()

        // A null MIME type fails this check and is handled by the file branch.
        if (intent.type?.startsWith("image/") == true) {
            ImageProvider.fetchImage(intent, this, R.string.loading) { image ->
                if (image != null) {
                    // Only a PNG flag selects PNG; every other image is sent as JPG.
                    val format = image.run { if (png) ConvertToPdfService.Format.PNG else ConvertToPdfService.Format.JPG }

                    Analytics.logEvent("Convert $format", mapOf("via" to "action_send"))

                    // The format is sent as its enum ordinal, so reordering
                    // ConvertToPdfService.Format changes the value the service receives.
                    startServiceCompat(intentFor<ConvertToPdfService>("index" to format.ordinal).setData(image.uri))
                    finishAndRedirectToConvert()
                } else {
                    iToastRes(R.string.please_use_another_app_as_the_source)
                    finish()
                }
            }
        } else fileFrom(intent, acquiredFileName = {
            progressDialog?.setProgressMessage(getStringWithArgs(R.string.fetching_file_s, it))
        }) { file, inaccessibleExternalPath ->
            if (isProgressShowing() && (file != null && inaccessibleExternalPath != null))
                // The external path is saved under a key built from the local copy's path, and
                // only while the user has not backed out.
                userPrefs.storeString("prefsKeyOriginalPathForPath_${file.path}", inaccessibleExternalPath)

            // A hidden progress dialog means its dismiss listener has already finished the
            // activity, so the fetched copy is deleted and nothing else happens.
            if (!isProgressShowing()) {
                if (file != null)
                    file.deleteSafely()
            } else if (file == null) {
                iToastRes(R.string.the_selected_file_seems_to_be_missing)
                finish()
            } else {
                val extension = file.extension

                // The extension is matched exactly as written, so for example "PDF" in capitals
                // falls to the unsupported branch.
                when (extension) {
                    "docx" -> {
                        // DOCX conversion needs sign-in in every flavor; the file travels by path
                        // in "item", and the intent carries no data URI.
                        if (isSignedIn) {
                            Analytics.logEvent("Convert DOCX", mapOf("via" to "action_send"))

                            startServiceCompat(intentFor<ConvertToPdfService>("index" to ConvertToPdfService.Format.DOCX.ordinal, "item" to file.path).setData(null))
                            finishAndRedirectToConvert()
                        } else {
                            redirectToRegister(file)
                        }
                    }
                    "doc" -> {
                        if (isSignedIn) {
                            Analytics.logEvent("Convert DOC", mapOf("via" to "action_send"))

                            startServiceCompat(intentFor<ConvertToPdfService>("index" to ConvertToPdfService.Format.DOC.ordinal, "item" to file.path).setData(null))
                            finishAndRedirectToConvert()
                        } else {
                            redirectToRegister(file)
                        }
                    }
                    "pdf" -> {
                        // Lets the dismiss listener tell a chosen option apart from a cancelled
                        // dialog.
                        var madeSelection = false

                        // The first two options open the editor and the viewer, the rest map to PdfConvertService actions
                        createAlertCompatSelector(
                            getStringById(R.string.select_an_option),
                            (listOf(
                                getStringById(if (isPdfFreeFlavor) R.string.edit_everything else R.string.import_and_edit),
                                getStringById(R.string.view_annotate_sign)
                            ) + PdfConvertService.Action.values().map { it.title })
                        ) { which ->
                            madeSelection = true

                            // The index follows the list built above: 0 is edit, 1 is view, and 2
                            // onward maps to Action.values()[which - 2]. For example, which = 3
                            // selects the second Action.
                            when (which) {
                                0 -> {
                                    if (isSignedIn) {
                                        // Recorded so that a "cmdUseCreditCancelled" event
                                        // carrying this path's hash code closes the activity.
                                        pendingFilePath = file.path

                                        importPdfTracked(
                                            Project.createProject(
                                                pendingFilePath,
                                                file.name,
                                                pendingFilePath,
                                                inaccessibleExternalPath
                                            ),
                                            "action_send",
                                            true,
                                            true
                                        )
                                    } else {
                                        redirectToRegister(file)
                                    }
                                }
                                1 -> {
                                    pendingFilePath = file.path
                                    // The second argument is true only when the incoming URI comes
                                    // from this app's own file provider.
                                    viewPdf(file, (intent?.data?.authority == "$packageName.fileprovider"), inaccessibleExternalPath)
                                }
                                else -> {
                                    val action = PdfConvertService.Action.values()[which - 2]

                                    // A signed-out user gets through only in the free flavor and
                                    // only for actions marked canHandleOffline.
                                    if (isSignedIn || (action.canHandleOffline && isPdfFreeFlavor)) {
                                        Analytics.logEvent("Convert PDF", mapOf("via" to "action_send", "action" to action.toLowerCaseName()))

                                        startServiceCompat(
                                            intentFor<PdfConvertService>(
                                                "index" to action.ordinal, "item" to file.path
                                            ).setData(null)
                                        )
                                        finishAndRedirectToConvert()
                                    } else {
                                        redirectToRegister(file)
                                    }
                                }
                            }
                        }.showSafely()?.run {
                            // When showSafely returns null, this block is skipped, so no dismiss
                            // listener is attached and the file is not cleaned up here.
                            val key: TestKey = pdfActions.actionList
                            key.set(findViewById<View>(com.facebook.R.id.select_dialog_listview))

                            // Dismissed without choosing an option
                            setOnDismissListener {
                                // After a choice this does nothing, because the chosen branch
                                // already finishes the activity or hands off.
                                if (!madeSelection) {
                                    file.deleteSafely()
                                    finish()
                                }
                            }
                        }
                    }
                    else -> {
                        iToastRes(R.string.unsupported_file_format)
                        file.deleteSafely()
                        finish()
                    }
                }
            }
        }
    }

    /**
     * The event is matched by the hash code of pendingFilePath. The emptiness check keeps an event
     * whose number equals the empty string's hash from closing an activity that has nothing
     * pending.
     */
    fun onEventMainThread(event: Event) {
        if (event.command == "cmdUseCreditCancelled") {
            if (pendingFilePath.isNotEmpty() && event.number == pendingFilePath.hashCode())
                finish()
        }
    }

    /**
     * The local copy is deleted first. The sign-up callback restarts this same intent, so the
     * share is handled again after registration.
     */
    private fun redirectToRegister(file: File) {
        file.deleteSafely()
        redirectToSignUp { it.startActivity(intent) }
        finish()
    }

    private fun finishAndRedirectToConvert() {
        // Clears the listener FileHandlerActivity.onCreate set, so dismissing the progress dialog
        // during finish does not call finish a second time.
        progressDialog?.setOnDismissListener(null)
        finish()
        RedirectTarget.CONVERT.redirect(this)
    }
}
