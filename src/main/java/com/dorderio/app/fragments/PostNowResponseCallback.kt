/*
 * Handles the reply to posting now: loading is hidden, and status 200 refetches scheduled posts
 * through FetchPostsCallback, ending in PostNowFinishedCallback's toast; other statuses show a
 * request error.
 */
package com.dorderio.app.fragments

import android.view.View
import app.core.isValid
import app.network.NetworkResult
import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.showRequestError

internal final class PostNowResponseCallback(
    val schedule: Schedule
) : (NetworkResult<*>) -> Unit {
    override fun invoke(result: NetworkResult<*>) {
        schedule.setLoadingVisibility(View.GONE)

        if (result.status == 200) {
            schedule.setRefreshing(true)

            if (schedule.isValid) {
                val callback = PostNowFinishedCallback(schedule)
                fetchScheduledPosts(schedule.activity, false, callback = FetchPostsCallback(schedule, callback))
            }
        } else
            schedule.showRequestError()
    }
}
