/*
 * Contact-dialog callback for a failed invite batch: it opens the feedback form and lets
 * AddUserInviteFailureReason add the failure status and response body to the attached data.
 */
package com.dorderio.app.activity.main

import app.network.NetworkResult
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import org.json.JSONArray
import org.json.JSONObject

internal class AddUserInviteFailureFeedback(
    private val activity: TeamActivity,
    private val batchCreateRequest: List<NetworkResult<JSONObject>>,
    private val wholeResult: NetworkResult<JSONArray>
) : Function0<Unit> {
    override fun invoke() {
        activity.showFeedbackFormAppendingData(
            append = AddUserInviteFailureReason(batchCreateRequest, wholeResult)
        )
    }
}
