/*
 * Import button handler that sets the shared reacted flag, then hands the project and via value to
 * openUploadedPdf.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import kotlin.jvm.internal.Ref

internal class ImportAndEditPdfImportAction(
    private val reacted: Ref.BooleanRef,
    private val thisImportAndEditPdf: ToolbarActivity,
    private val project: Project,
    private val via: String
) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        reacted.element = true
        openUploadedPdf(thisImportAndEditPdf, project, via)
    }
}
