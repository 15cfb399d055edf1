/*
 * Singleton dialog listener that does nothing when invoked, used for plain cancel buttons.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object CancelListener : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {}
}
