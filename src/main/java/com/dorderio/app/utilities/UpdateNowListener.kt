/*
 * A dialog-button callback that ignores the dialog and asks the held activity to update the app.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.content.DialogInterface

internal class UpdateNowListener(private val activity: Activity) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        activity.updateApp()
    }
}
