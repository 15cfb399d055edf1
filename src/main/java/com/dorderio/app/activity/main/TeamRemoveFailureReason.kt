/*
 * Adds the reason team_sharing_remove_<status>, such as team_sharing_remove_500 for status 500,
 * and the raw JSON body to the feedback data.
 */
package com.dorderio.app.activity.main

import app.network.NetworkResult
import org.json.JSONObject

internal class TeamRemoveFailureReason(
    private val result: NetworkResult<JSONObject>
) : (JSONObject) -> Unit {
    override fun invoke(extraInfo: JSONObject) {
        extraInfo.put("reason", "team_sharing_remove_${result.status}")
        .put("http_result", result.result)
    }
}
