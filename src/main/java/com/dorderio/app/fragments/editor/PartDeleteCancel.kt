/*
 * A dialog callback that does nothing; one shared instance serves as the cancel listener.
 */
package com.dorderio.app.fragments.editor

import android.content.DialogInterface

internal class PartDeleteCancel : Function1<DialogInterface, Unit> {
    companion object {
        val noOpListener = PartDeleteCancel()
    }

    override fun invoke(it: DialogInterface) {
        // Intentionally empty
    }
}
