/*
 * Dialog button handler that ignores the dialog and runs the stored action.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal class AskIfOkToFinishYes(private val action: () -> Unit) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) = action()
}
