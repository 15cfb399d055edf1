/*
 * Dialog callback whose body is empty, so invoking it does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

internal object RequestFileCancelAction : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {}
}
