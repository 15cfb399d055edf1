/*
 * Adds the reason team_sharing_add_<status>, such as team_sharing_add_403, and the raw JSON body
 * to the feedback form data.
 */
package com.dorderio.app.activity.main

import app.network.NetworkResult
import org.json.JSONObject

internal class TeamAddFailureReason(
    private val result: NetworkResult<JSONObject>
) : (JSONObject) -> Unit {
    override fun invoke(extraInfo: JSONObject) {
        extraInfo.put("reason", "team_sharing_add_${result.status}")
        .put("http_result", result.result)
    }
}
