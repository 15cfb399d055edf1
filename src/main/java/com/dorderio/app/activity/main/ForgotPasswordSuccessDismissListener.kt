/*
 * Click handler for the success alert's OK button; its body is empty.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface

object ForgotPasswordSuccessDismissListener : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
    }
}
