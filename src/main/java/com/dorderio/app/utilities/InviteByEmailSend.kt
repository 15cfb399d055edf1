/*
 * Packages an email-invite send as a no-argument function, so it can be passed on as a callback
 * and run later.
 */
package com.dorderio.app.utilities

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog

internal class InviteByEmailSend(
    private val dialog: AlertDialog,
    private val progressMain: View?,
    private val etEmails: EditText?,
    private val activity: Activity,
    private val onSuccess: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Passes every captured value to sendInvitesByEmail, with the dialog moved from first
        // place to last.
        sendInvitesByEmail(progressMain, etEmails, activity, onSuccess, dialog)
    }
}
