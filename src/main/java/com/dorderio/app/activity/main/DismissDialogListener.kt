/*
 * No-op dialog callback for buttons that need a handler but no action.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

internal object DismissDialogListener : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {}
}
