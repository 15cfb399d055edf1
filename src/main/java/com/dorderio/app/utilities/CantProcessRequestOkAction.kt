/*
 * OK button action for this alert that does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object CantProcessRequestOkAction : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
