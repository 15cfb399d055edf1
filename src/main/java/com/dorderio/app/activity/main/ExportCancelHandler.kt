/*
 * Does nothing when cancel is chosen in the export size prompt; no state changes.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object ExportCancelHandler : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
    }
}
