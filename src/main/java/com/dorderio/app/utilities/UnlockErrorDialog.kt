/*
 * Configures the unlock error alert. Retry re-runs the unlock check through UnlockRetryClick, and
 * a neutral button labelled with the support email opens feedback carrying the network result.
 */
package com.dorderio.app.utilities

import com.dorderio.invitations.R
import app.display.getStringWithArgs
import org.jetbrains.anko.AlertBuilder
import app.network.NetworkResult
import app.callbacks2.AppConfig

internal class UnlockErrorDialog(
    private val iab: SubscriptionIab,
    private val product: String,
    private val result: NetworkResult<*>
) : (AlertBuilder<*>) -> Unit {
    override fun invoke(it: AlertBuilder<*>) {
        it.positiveButton(R.string.retry, UnlockRetryClick(iab, product))
        it.neutralPressed(R.string.contact_s.getStringWithArgs(AppConfig.supportEmail), UnlockContactClick(iab, result))
    }
}
