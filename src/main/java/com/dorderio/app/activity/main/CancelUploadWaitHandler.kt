/*
 * Does nothing when wait is chosen, so no upload state changes.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object CancelUploadWaitHandler : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
