/*
 * Edit button handler that opens an existing imported project in DesignEditorActivity. It sets the
 * shared reacted flag and toasts the project title. It passes the project as JSON under
 * "argProject". Then, per finishOnEdit, it either finishes the current activity or only dismisses
 * its progress.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.iToast
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import org.jetbrains.anko.startActivity
import kotlin.jvm.internal.Ref
import app.display.getStringWithArgs

internal class ImportAndEditPdfEditAction(
    private val reacted: Ref.BooleanRef,
    private val thisImportAndEditPdf: ToolbarActivity,
    private val importedProject: Project,
    private val finishOnEdit: Boolean
) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        reacted.element = true
        iToast(thisImportAndEditPdf, getStringWithArgs(R.string.opening_pdf_project_named_s, importedProject.title))
        thisImportAndEditPdf.startActivity<DesignEditorActivity>(
            "argProject" to importedProject.toJsonString()
        )
        // Finishing closes the calling screen; otherwise it stays open with its progress cleared.
        if (finishOnEdit)
            thisImportAndEditPdf.finish()
        else
            thisImportAndEditPdf.dismissProgress2()
    }
}
