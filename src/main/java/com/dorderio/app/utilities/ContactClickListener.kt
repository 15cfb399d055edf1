/*
 * Wraps a no-argument contact action as a dialog-button callback that ignores the dialog.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal class ContactClickListener(private val onContactClick: () -> Unit) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        onContactClick()
    }
}
