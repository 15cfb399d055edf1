/*
 * Configures an alert with two buttons. OK runs the no-op OkListener. A neutral button labelled
 * with the support email sends feedback on the given purchase through ContactSupportClick.
 */
package com.dorderio.app.utilities

import com.android.billingclient.api.Purchase
import com.dorderio.invitations.R
import app.display.getStringWithArgs
import org.jetbrains.anko.AlertBuilder
import app.callbacks2.AppConfig

internal class ConflictDialog(private val iab: SubscriptionIab, private val purchase: Purchase?) : (AlertBuilder<*>) -> Unit {
    override fun invoke(it: AlertBuilder<*>) {
        it.positiveButton(android.R.string.ok, OkListener)
        it.neutralPressed(R.string.contact_s.getStringWithArgs(AppConfig.supportEmail), ContactSupportClick(iab, purchase))
    }
}
