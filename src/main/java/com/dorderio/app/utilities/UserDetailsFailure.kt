/*
 * Handles a failed user-details request only when dismissProgress2() returns true and userId still
 * equals getUserId(). In that case onFailure receives the result's status, or the activity shows
 * its request error when no handler was given.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

import app.network.NetworkResult

internal class UserDetailsFailure(
    private val activity: ToolbarActivity,
    private val userId: String,
    private val onFailure: ((Int) -> Unit)?
) : (NetworkResult<*>) -> Unit {
    override fun invoke(networkResult: NetworkResult<*>) {
        if (activity.dismissProgress2() && userId == getUserId()) {
            if (onFailure != null)
                onFailure.invoke(networkResult.status)
            else
                activity.showRequestError()
        }
    }
}
