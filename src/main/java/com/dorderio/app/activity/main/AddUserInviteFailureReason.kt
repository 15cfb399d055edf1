/*
 * Fills the feedback form's extra JSON with a reason code and the raw body of the whole batch
 * response.
 */
package com.dorderio.app.activity.main

import app.network.NetworkResult
import org.json.JSONArray
import org.json.JSONObject

internal class AddUserInviteFailureReason(
    private val batchCreateRequest: List<NetworkResult<JSONObject>>,
    private val wholeResult: NetworkResult<JSONArray>
) : (JSONObject) -> Unit {
    override fun invoke(extraInfo: JSONObject) {
        // The reason uses the first per-item status that is not 201, so a 409 item gives
        // team_sharing_invitation_409; if every item is 201, the whole result's status is used.
        extraInfo.put("reason", "team_sharing_invitation_" +
            (batchCreateRequest.firstOrNull { it.status != 201 }?.status ?: wholeResult.status))
        .put("http_result", wholeResult.result)
    }
}
