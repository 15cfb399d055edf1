/*
 * Appends a reason such as team_sharing_load_500 for status 500, plus the raw response body, to
 * the feedback form's extra JSON.
 */
package com.dorderio.app.activity.main

import app.network.NetworkResult
import org.json.JSONObject

internal class AddUserLoadFailureReason(
    private val result: NetworkResult<Any>
) : (JSONObject) -> Unit {
    override fun invoke(extraInfo: JSONObject) {
        extraInfo.put("reason", "team_sharing_load_${result.status}")
        .put("http_result", result.result)
    }
}
