/*
 * Callback for the OK button that closes the dialog without doing anything else.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal object OrderPrintNotSupportedOkAction : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) = Unit
}
