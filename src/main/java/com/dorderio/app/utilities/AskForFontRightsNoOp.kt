/*
 * Dialog click handler whose invoke does nothing, for buttons needing no action.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object AskForFontRightsNoOp : (DialogInterface) -> Unit {
    override fun invoke(dlg: DialogInterface) {
        // Do nothing
    }
}
