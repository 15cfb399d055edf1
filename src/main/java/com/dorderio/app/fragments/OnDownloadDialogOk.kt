/*
 * OK-button callback that does nothing; the dialog argument goes unused.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

internal object OnDownloadDialogOk : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
