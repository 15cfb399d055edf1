/*
 * Handles the unlock network result. It marks validation as started, then shows an error alert
 * only when shouldShowFailure says so, passing UnlockRetryAction for retries.
 */
package com.dorderio.app.utilities

import com.dorderio.app.utilities.test.feedback
import com.dorderio.app.utilities.test.upgrade
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.invitations.R
import app.display.getString
import app.display.getStringWithArgs
import app.network.NetworkResult

internal class UnlockResultHandler(
    private val iab: SubscriptionIab,
    private val product: String
) : (NetworkResult<*>) -> Unit {
    override fun invoke(it: NetworkResult<*>) {
        iab.onValidationStarted()
        // The alert message names the premium contact address. Its buttons come from
        // UnlockErrorDialog and are described by the retry and contact keys.
        if (shouldShowFailure(iab.activity, it.success, UnlockRetryAction(iab, product)))
            (iab.activity?.createAlertCompatWithMessage(
                R.string.something_went_wrong_please_contact_s.getStringWithArgs(R.string.premium_at_app_com.getString()),
                null, UnlockErrorDialog(iab, product, it)
            )).showAlertWithButtonDescriptions(
                upgrade.button.retry.key,
                feedback.button.contact.key
            )
    }
}
