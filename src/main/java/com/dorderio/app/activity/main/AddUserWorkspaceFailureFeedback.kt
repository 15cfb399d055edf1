/*
 * Contact-dialog callback for a failed workspace lookup; it opens the feedback form with
 * AddUserWorkspaceFailureReason adding the status and response body.
 */
package com.dorderio.app.activity.main

import app.network.NetworkResult
import com.dorderio.app.utilities.showFeedbackFormAppendingData

internal class AddUserWorkspaceFailureFeedback(
    private val activity: TeamActivity,
    private val result: NetworkResult<Any>
) : Function0<Unit> {
    override fun invoke() {
        activity.showFeedbackFormAppendingData(
            append = AddUserWorkspaceFailureReason(result)
        )
    }
}
