/*
 * Adds two buttons to an Anko alert: a positive one, labelled with the configured contact name,
 * that runs the given action, and a cancel button handled by CancelListener.
 */
package com.dorderio.app.utilities

import app.callbacks2.AppConfig
import app.display.ResourceHelper
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class ContactErrorDialogBuilder(private val onContactClick: () -> Unit) : (AlertBuilder<*>) -> Unit {
    override fun invoke(alert: AlertBuilder<*>) {
        alert.positiveButton(ResourceHelper.getStringWithArgs(R.string.contact_s, AppConfig.contactName), ContactClickListener(onContactClick))
        alert.negativeButton(android.R.string.cancel, CancelListener)
    }
}
