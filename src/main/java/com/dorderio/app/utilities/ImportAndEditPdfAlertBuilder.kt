/*
 * Sets up the buttons of the import-or-edit alert. The positive button always imports through
 * ImportAndEditPdfImportAction. A neutral edit button is added only when an existing imported
 * project was found. Both handlers share the reacted flag.
 */
package com.dorderio.app.utilities

import org.jetbrains.anko.AlertBuilder
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref

internal class ImportAndEditPdfAlertBuilder(
    private val importedProject: Project?,
    private val reacted: Ref.BooleanRef,
    private val thisImportAndEditPdf: ToolbarActivity,
    private val project: Project,
    private val via: String,
    private val finishOnEdit: Boolean
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(b: AlertBuilder<*>) {
        b.positiveButton(R.string.import_and_edit, ImportAndEditPdfImportAction(reacted, thisImportAndEditPdf, project, via))
        if (importedProject != null) {
            // The null check smart-casts importedProject, so the edit action receives a non-null
            // Project.
            b.neutralPressed(R.string.edit, ImportAndEditPdfEditAction(reacted, thisImportAndEditPdf, importedProject, finishOnEdit))
        }
    }
}
