package com.dorderio.app.activity

import androidx.appcompat.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import app.listeners.ActivityDismissListener
import com.dorderio.app.utilities.fetchProjectWithId
import com.dorderio.app.utilities.showRequestError
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.invitations.R

/**
 * Opened when a PDF import failed ("argProjectId"): offers to send the PDF to support, which
 * reports it as a failed import. The screen closes with the dialog.
 */
class SendPdfActivity : ToolbarActivity() {

    companion object {
        const val defaultRequestCode = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        showProgress(R.string.loading)
        fetchProjectWithId(this, intent.getStringExtra("argProjectId") ?: "") { project ->
            dismissProgress()
            if (project == null) {
                showRequestError(this)
                finish()
            } else
                showSendDialog(project.title, project.originalPath)
        }
    }

    private fun showSendDialog(name: String, pdfUrl: String?) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.failed_to_import_s, name))
            .setMessage(R.string.report_bad_processing_of_pdf)
            .setPositiveButton(R.string.send_pdf, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnDismissListener(ActivityDismissListener(this, 2))
        dialog.show()
        // Set after show, so the dialog stays up while the PDF is being sent
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(PdfActionClickListener(this, name, pdfUrl, dialog, 0))
    }

    /** Closes the dialog, and with it the screen, once the PDF is sent. */
    fun onPdfSent(dialog: AlertDialog): () -> Unit = { dialog.dismiss() }
}
