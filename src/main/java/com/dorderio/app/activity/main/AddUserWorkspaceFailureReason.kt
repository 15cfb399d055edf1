/*
 * Writes a team_sharing_load_ reason with the status, such as team_sharing_load_404, plus the raw
 * body, into the feedback JSON.
 */
package com.dorderio.app.activity.main

import app.network.NetworkResult
import org.json.JSONObject

internal class AddUserWorkspaceFailureReason(
    private val result: NetworkResult<Any>
) : (JSONObject) -> Unit {
    override fun invoke(extraInfo: JSONObject) {
        extraInfo.put("reason", "team_sharing_load_${result.status}")
        .put("http_result", result.result)
    }
}
