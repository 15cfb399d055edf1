/*
 * Empty dialog callback for buttons that need no extra action.
 */
package com.dorderio.app.fragments.library

import android.content.DialogInterface

internal object CancelOption : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        // Just close the dialog
    }
}
