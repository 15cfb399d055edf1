/*
 * Dialog button callback that ignores the dialog and does nothing.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal object OrderPrintActivityOnPrintNotSupported41 : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) = Unit
}
