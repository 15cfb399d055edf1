/*
 * Singleton dialog listener that does nothing when invoked, used for plain OK buttons.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object OkListener : (DialogInterface) -> Unit {
    override fun invoke(dialogInterface: DialogInterface) {}
}
