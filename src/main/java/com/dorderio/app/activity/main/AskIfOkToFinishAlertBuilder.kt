/*
 * Sets up an alert dialog with a Yes button that runs the given action and a No button whose
 * handler does nothing.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class AskIfOkToFinishAlertBuilder(private val action: () -> Unit) : (AlertBuilder<DialogInterface>) -> Unit {
    override fun invoke(it: AlertBuilder<DialogInterface>) {
        it.positiveButton(R.string.yes, AskIfOkToFinishYes(action))
        it.negativeButton(R.string.no, AskIfOkToFinishNo)
    }
}
