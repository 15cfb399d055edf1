/*
 * Dialog button handler that does nothing, shared as a single object instance.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal object DesignEditorActivitySaveAndExitIgnore : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) { }
}
