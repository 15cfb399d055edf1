/*
 * Passes the fetched groups to the callback, using the same guard as UserDetailsFailure: the
 * progress must be dismissed and the userId still current.
 */
package com.dorderio.app.utilities

import com.dorderio.core.activity.ToolbarActivity

import app.network.NetworkResult

internal class UserDetailsSuccess(
    private val activity: ToolbarActivity,
    private val userId: String,
    private val callback: (Map<String, Collection<String>>) -> Unit
) : (NetworkResult<*>, Map<String, Collection<String>>?) -> Unit {
    override fun invoke(networkResult: NetworkResult<*>, groups: Map<String, Collection<String>>?) {
        if (activity.dismissProgress2() && userId == getUserId())
            // A null groups map throws here.
            callback(groups!!)
    }
}
