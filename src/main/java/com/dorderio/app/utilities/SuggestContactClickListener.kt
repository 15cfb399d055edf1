/*
 * Adapts a no-argument contact action to a dialog button callback, ignoring the dialog.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

class SuggestContactClickListener(val onContactClick: () -> Unit) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        onContactClick()
    }
}
