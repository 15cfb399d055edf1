/*
 * Configures the upgrade offer alert. OK confirms the upgrade for the product, and the skip button
 * dismisses the offer.
 */
package com.dorderio.app.utilities

import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class UpgradeDialog(private val iab: SubscriptionIab, private val product: String) : (AlertBuilder<*>) -> Unit {
    override fun invoke(it: AlertBuilder<*>) {
        it.positiveButton(android.R.string.ok, UpgradeConfirmAction(iab, product))
        it.negativeButton(R.string.skip_offer, UpgradeDismissAction(iab))
    }
}
