/*
 * Sets up the cancel-or-wait alert. The positive wait button does nothing. The negative cancel
 * button runs CancelUploadConfirmHandler with the cancelled flag, activity, ids and callback
 * passed through as given.
 */
package com.dorderio.app.activity.main

import org.jetbrains.anko.AlertBuilder
import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref

class CancelUploadDialogBuilder(private val cancelled: Ref.BooleanRef, private val activity: DesignEditorActivity, private val deletingIds: Array<String>, private val onCancel: () -> Unit) : (AlertBuilder<*>) -> Unit {
    override fun invoke(b: AlertBuilder<*>) {
        b.positiveButton(R.string.wait, CancelUploadWaitHandler)

        b.negativeButton(android.R.string.cancel, CancelUploadConfirmHandler(cancelled, activity, deletingIds, onCancel))
    }
}
