/*
 * Click handler for the error alert's OK button; its body is empty.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object ForgotPasswordErrorDismissListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
