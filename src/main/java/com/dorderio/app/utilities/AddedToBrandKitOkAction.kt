/*
 * OK button action for the brand kit alert that does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object AddedToBrandKitOkAction : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
