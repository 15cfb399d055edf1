/*
 * Cancel handler that ignores the dialog and does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object ConfirmationDialogCancelNoOp : (DialogInterface) -> Unit {
    override fun invoke(d: DialogInterface) {
    }
}
