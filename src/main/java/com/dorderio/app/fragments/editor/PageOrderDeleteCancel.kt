/*
 * Dialog handler for declining a delete; dismissing it changes no state.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface

object PageOrderDeleteCancel : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        // Do nothing
    }
}
