/*
 * A dialog-button callback with an empty body, so pressing its button runs no code.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object UpdateLaterListenerAlt : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
