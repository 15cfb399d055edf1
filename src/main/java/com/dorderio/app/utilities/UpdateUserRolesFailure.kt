/*
 * Reports a failed role update as false to both optional callbacks, passing the network result to
 * the first one.
 */
package com.dorderio.app.utilities

import app.network.NetworkResult

internal class UpdateUserRolesFailure(
    private val resultCallback: ((NetworkResult<*>, Boolean) -> Unit)?,
    private val callback: ((Boolean) -> Unit)?
) : (NetworkResult<*>) -> Unit {
    override fun invoke(networkResult: NetworkResult<*>) {
        resultCallback?.invoke(networkResult, false)
        callback?.invoke(false)
    }
}
