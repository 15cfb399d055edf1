/*
 * Dialog button handler that does nothing and ignores the dialog it receives.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal object AskIfOkToFinishNo : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) = Unit
}
