package com.dorderio.app.utilities

import app.callbacks2.AppConfig
import app.display.ResourceHelper
import com.dorderio.invitations.R
import k7.a_2

internal class ContactErrorDialogBuilder(private val onContactClick: () -> Unit) : (a_2) -> Unit {
    override fun invoke(alert: a_2) {
        // The label is built from AppConfig.contactName through the contact_s format string.
        alert.d(ResourceHelper.getStringWithArgs(R.string.contact_s, AppConfig.contactName), ContactClickListener(onContactClick))
        alert.g(android.R.string.cancel, CancelListener)
    }
}
