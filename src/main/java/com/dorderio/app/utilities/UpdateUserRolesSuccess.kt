/*
 * Decides whether a role update succeeded and passes that outcome to both optional callbacks, the
 * result-aware one first.
 */
package com.dorderio.app.utilities

import app.network.NetworkResult

import org.json.JSONObject

internal class UpdateUserRolesSuccess(
    private val resultCallback: ((NetworkResult<*>, Boolean) -> Unit)?,
    private val callback: ((Boolean) -> Unit)?
) : (NetworkResult<*>, Map<*, *>?) -> Unit {
    override fun invoke(networkResult: NetworkResult<*>, map: Map<*, *>?) {
        val json = networkResult.result as? JSONObject

        // Success needs a JSONObject result with a roles key, so a null or non-JSON result counts
        // as failure.
        val success = json != null && json.has("roles")

        resultCallback?.invoke(networkResult, success)
        callback?.invoke(success)
    }
}
