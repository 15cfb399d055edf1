package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import com.dorderio.invitations.R
import k7.a_2

internal class PartDeleteDialog(
    private val parts: VideoParts,
    private val position: Int
) : Function1<a_2<DialogInterface>, Unit> {

    override fun invoke(alert: a_2<DialogInterface>) {
        // Only this button removes the part; cancelling leaves the project unchanged.
        alert.h(R.string.remove, PartDeleteConfirm(parts, position))
        alert.g(android.R.string.cancel, PartDeleteCancel.noOpListener)
    }
}
