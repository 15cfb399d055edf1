/*
 * Handles the continue choice for export. It sets the shared overrideSize flag before clicking
 * bSendTo, so that button's listener already sees the flag as true. It then dismisses the bottom
 * sheet.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.widget.TextView
import com.dorderio.core.util.dismissSafely
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.jvm.internal.Ref

class ExportContinueHandler(private val overrideSize: Ref.BooleanRef, private val bSendTo: TextView, private val bottomSheetDialog: BottomSheetDialog) : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
        overrideSize.element = true
        bSendTo.callOnClick()
        bottomSheetDialog.dismissSafely()
    }
}
