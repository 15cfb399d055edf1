/*
 * Handles a tap on a tour import option by checking sign-in and storage permission, then opening
 * the file picker dialog for the chosen format. It records the format on the PdfTourPage, logs an
 * analytics event and adds the dialog through the toolbar activity. If permission is not yet
 * granted, it instead stores the tapped view's id in pendingViewId on the page.
 */
package app.onboarding

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dorderio.app.DialogScreen
import app.callbacks2.Analytics
import app.core.FragmentUtils
import app.display.getStringResource
import com.dorderio.app.network.ConvertToPdfService.Format
import app.reflection.ColorUtils
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.showAccountRequiredPrompt
import com.dorderio.core.util.requestPermissionsForFragment
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R

class ImportFileClickListener(val format: Format?, val fragment: PdfTourPage, val textView: TextView) : View.OnClickListener {

    override fun onClick(v: View) {
        val format = this.format
        val f = fragment

        if (format?.requiresSignIn == true && !isNotLoggedIn)
            f.showAccountRequiredPrompt()
        else if (f.requestPermissionsForFragment(5002, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            f.selectedFormat = format
            // A null format is logged as action edit_pdf.
            Analytics.logEvent("Request file for", mapOf("action" to "edit_${format?.toLowerCaseName() ?: "pdf"}"))

            if (format != null) {
                f.selectedFormat = format

                FragmentUtils.getToolbarActivity(f)?.let { activity ->
                    val dialog = DialogScreen.FILE_PICKER.create()
                    FragmentUtils.setMimeType(dialog, format.mimeType)
                    FragmentUtils.setTitle(dialog, "${getStringResource(R.string.import_and_edit)} $format")
                    // Using the page's hashCode as the request code ties the picker's result to
                    // this page instance.
                    FragmentUtils.setRequestCode(dialog, f.hashCode())
                    activity.addFragment(dialog)
                }
            } else {
                FragmentUtils.getToolbarActivity(f)?.let { activity ->
                    val dialog = DialogScreen.FILE_PICKER.create()
                    ColorUtils.configureFragment(dialog)

                    FragmentUtils.setMimeType(dialog, "application/pdf")
                    FragmentUtils.setTitle(dialog, "${getStringResource(R.string.import_and_edit)} PDF")
                    FragmentUtils.setRequestCode(dialog, f.hashCode())

                    // With no format, the picker is titled and typed for PDF but is also given
                    // every Format's MIME type as extra types, so any supported format can be
                    // chosen.
                    FragmentUtils.getArgs(dialog).putStringArray(Intent.EXTRA_MIME_TYPES, Format.values().map { it.mimeType }.toTypedArray())
                    activity.addFragment(dialog)
                }
            }
        } else {
            f.pendingViewId = textView.id
        }
    }
}
