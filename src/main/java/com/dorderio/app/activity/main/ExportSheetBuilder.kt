/*
 * Builds the export size prompt and hands its state to three buttons. Continue sets overrideSize
 * and clicks bSendTo. Resize applies predefinedSize to the page. Both then dismiss the bottom
 * sheet, while cancel does nothing. The overrideSize reference is the caller's own object, so the
 * continue choice is visible to the caller.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AlertBuilder
import android.widget.TextView
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.invitations.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class ExportSheetBuilder(private val overrideSize: Ref.BooleanRef, private val bSendTo: TextView, private val bottomSheetDialog: BottomSheetDialog, private val predefinedSize: DownloadProjectService.PageSize, private val activity: DesignEditorActivity, private val page: Int) : (AlertBuilder<*>) -> Unit {
    override fun invoke(b: AlertBuilder<*>) {
        b.positiveButton(R.string.action_continue, ExportContinueHandler(overrideSize, bSendTo, bottomSheetDialog))

        b.neutralPressed(R.string.resize, ExportResizeHandler(predefinedSize, activity, page, bottomSheetDialog))

        b.negativeButton(android.R.string.cancel, ExportCancelHandler)
    }
}
