/*
 * Dialog click that logs the cancellation and opens the purchase feedback form with a screenshot
 * and the appended unlock-result data. It then finishes the activity.
 */
package com.dorderio.app.utilities

import android.content.DialogInterface
import app.callbacks2.Analytics
import app.network.NetworkResult

internal class UnlockContactClick(
    private val iab: SubscriptionIab,
    private val result: NetworkResult<*>
) : (DialogInterface) -> Unit  {
    override fun invoke(dialogInterface: DialogInterface) {
        iab.logIabMessage(StringBuilder(), " purchase cancelled, sending feedback")
        // With a null activity, neither the form nor finish happens.
        iab.activity?.showFeedbackFormAppendingData(
            Support.PURCHASE,
            screenshot = true,
            append = UnlockFeedbackForm(iab, result)
        )
        iab.activity?.finish()
    }
}
