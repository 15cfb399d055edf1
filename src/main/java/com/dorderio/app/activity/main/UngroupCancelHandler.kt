/*
 * Shared dialog callback that does nothing when invoked and leaves the dialog's owner unchanged.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal class UngroupCancelHandler : (DialogInterface) -> Unit {
    companion object {
        val instance = UngroupCancelHandler()
    }

    override fun invoke(p1: DialogInterface) {
    }
}
