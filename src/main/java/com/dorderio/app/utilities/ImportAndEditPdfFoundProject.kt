/*
 * Shows the "import this PDF?" alert for the result of looking up an existing imported project.
 * Each call makes a fresh reacted flag, shared by the button handlers from
 * ImportAndEditPdfAlertBuilder and by the PdfDismissListener on the dialog. With a project, the
 * message names it and offers to edit it. With null, it shows the general description of PDF
 * editing.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref
import app.display.getString
import app.display.getStringWithArgs
import app.callbacks2.PdfDismissListener

internal class ImportAndEditPdfFoundProject(
    private val thisImportAndEditPdf: ToolbarActivity,
    private val project: Project,
    private val via: String,
    private val finishOnEdit: Boolean
) : (Project?) -> Unit {
    override fun invoke(importedProject: Project?) {
        // A new flag per dialog, so an answer given in an earlier dialog does not carry into this
        // one.
        val reacted = Ref.BooleanRef()
        // If showAlertWithButtonDescriptions returns null, no dismiss listener is attached.
        showAlertWithButtonDescriptions(
            createAlertCompatWithMessage(thisImportAndEditPdf,
                message = importedProject?.let { p ->
                    getStringWithArgs(R.string.found_existing_project_named_s_edit_existing_project_or_import_new_q, p.title)
                } ?: getString(R.string.change_add_or_remove_texts_fonts_images_colors_and_any_other_elements_of_any_pdf),
                title = getString(R.string.import_this_pdf_q),
                configure = ImportAndEditPdfAlertBuilder(importedProject, reacted, thisImportAndEditPdf, project, via, finishOnEdit)
            )
        )?.setOnDismissListener(PdfDismissListener(reacted, thisImportAndEditPdf, 0))
    }
}
