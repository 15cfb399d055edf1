/*
 * Does nothing when OK is chosen; no state changes.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object DoNotShowAgainOkHandler : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
