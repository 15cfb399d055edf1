/*
 * Dialog callback that does nothing; the dialog argument is ignored.
 */
package com.dorderio.app.fragments

import android.content.DialogInterface

internal object ShareCancelAction : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
