/*
 * Mirror of ConfirmationDialogProceedAction. It sets the accepted flag and reruns
 * showImportPdfDialogs with its own skipImportConfirmation, passing true in the fifth position,
 * where the proceed action passes skipConnectionChecks.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import com.dorderio.app.model.Project
import com.dorderio.core.activity.ToolbarActivity
import kotlin.jvm.internal.Ref

internal class ConfirmationDialogSkipAction(
    private val accepted: Ref.BooleanRef,
    private val thisImportPdf: ToolbarActivity,
    private val project: Project,
    private val withProgressShown: Boolean,
    private val skipImportConfirmation: Boolean
) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        // Set before the call, so the flag reads true during the rerun.
        accepted.element = true
        showImportPdfDialogs(thisImportPdf, project, withProgressShown, skipImportConfirmation, true)
    }
}
