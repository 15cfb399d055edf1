/*
 * On a 200 response, empties the cached scheduled posts and asks the screen to retry or update;
 * other statuses do nothing.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import app.network.NetworkResult

internal final class PostNowClearCallback(
    val schedule: Schedule
) : (NetworkResult<*>) -> Unit {
    override fun invoke(result: NetworkResult<*>) {
        if (result.status == 200) {
            Cache.setScheduledPosts(null)
            schedule.retryOrUpdate()
        }
    }
}
