/*
 * Sets up the delete confirmation. Remove deletes the part at the given position through
 * PartDeleteConfirm, and Cancel uses the shared no-op listener.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class PartDeleteDialog(
    private val parts: VideoParts,
    private val position: Int
) : Function1<AlertBuilder<DialogInterface>, Unit> {

    override fun invoke(alert: AlertBuilder<DialogInterface>) {
        alert.positiveButton(R.string.remove, PartDeleteConfirm(parts, position))
        alert.negativeButton(android.R.string.cancel, PartDeleteCancel.noOpListener)
    }
}
