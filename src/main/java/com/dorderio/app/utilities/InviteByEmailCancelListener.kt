/*
 * Dialog cancel handler that ignores its dialog and does nothing.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface

object InviteByEmailCancelListener : (@ParameterName("dialog") DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) = Unit
}
