/*
 * Dialog button handler that unloads the activity's current page and ignores the dialog argument.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal class DesignEditorActivitySaveAndExitConfirm(private val activity: DesignEditorActivity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.unloadPage()
    }
}
