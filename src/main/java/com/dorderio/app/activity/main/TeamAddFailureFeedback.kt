/*
 * Contact-dialog callback for a failed add of a member to a project; it opens the feedback form
 * with TeamAddFailureReason attaching the status and body.
 */
package com.dorderio.app.activity.main

import app.network.NetworkResult
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import org.json.JSONObject

internal class TeamAddFailureFeedback(
    private val activity: TeamActivity,
    private val result: NetworkResult<JSONObject>
) : Function0<Unit> {
    override fun invoke() {
        activity.showFeedbackFormAppendingData(
            append = TeamAddFailureReason(result)
        )
    }
}
