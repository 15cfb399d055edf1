/*
 * Dialog button callback that ignores the dialog and asks the activity to start its
 * size-inconsistency contact flow.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal class OrderPrintNotSupportedContactAction(
    private val activity: OrderPrintActivity
) : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        activity.contactForSizeInconsistency()
    }
}
