package com.dorderio.app.utilities

import android.content.DialogInterface

/**
 * Stateless no-op used for the cancel choice.
 */
internal object CancelListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
