/*
 * Button handler that sets the shared accepted flag and then reruns showImportPdfDialogs for the
 * same activity and project. It keeps its own skipConnectionChecks and passes true in the fourth
 * flag position, where ConfirmationDialogSkipAction passes its skipImportConfirmation.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import kotlin.jvm.internal.Ref

internal class ConfirmationDialogProceedAction(
    private val accepted: Ref.BooleanRef,
    private val thisImportPdf: ToolbarActivity,
    private val project: Project,
    private val withProgressShown: Boolean,
    private val skipConnectionChecks: Boolean
) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        // Set before the rerun, so the flag already reads true while the next step runs.
        accepted.element = true
        showImportPdfDialogs(thisImportPdf, project, withProgressShown, true, skipConnectionChecks)
    }
}
