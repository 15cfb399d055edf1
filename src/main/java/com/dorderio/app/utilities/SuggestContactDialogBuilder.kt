/*
 * Adds two buttons to an alert: OK with a listener that does nothing, and a neutral button whose
 * label is formatted with the support email and which runs onContactClick.
 */
package com.dorderio.app.utilities

import app.callbacks2.AppConfig
import com.dorderio.invitations.R
import app.display.ResourceHelper

class SuggestContactDialogBuilder(val onContactClick: () -> Unit) : (org.jetbrains.anko.AlertBuilder<*>) -> Unit {
    override fun invoke(alert: org.jetbrains.anko.AlertBuilder<*>) {
        alert.positiveButton(android.R.string.ok, SuggestContactOkListener)
        alert.neutralPressed(
            ResourceHelper.getStringWithArgs(R.string.contact_s, AppConfig.supportEmail()),
            SuggestContactClickListener(onContactClick)
        )
    }
}
