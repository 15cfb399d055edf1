/*
 * Contact-dialog callback for a failed team load: it opens the feedback form and has
 * AddUserLoadFailureReason append the load status and response body.
 */
package com.dorderio.app.activity.main

import app.network.NetworkResult
import com.dorderio.app.utilities.showFeedbackFormAppendingData

internal class AddUserLoadFailureFeedback(
    private val activity: TeamActivity,
    private val result: NetworkResult<Any>
) : Function0<Unit> {
    override fun invoke() {
        activity.showFeedbackFormAppendingData(
            append = AddUserLoadFailureReason(result)
        )
    }
}
