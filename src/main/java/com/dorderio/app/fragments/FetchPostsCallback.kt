/*
 * Turns a scheduled-post fetch result into cache and screen updates, sorting with
 * DatedItemComparator before caching, then recording the cache time and refreshing the screen.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Cache
import app.model.ScheduledPost
import app.ui2.DatedItemComparator
import com.dorderio.app.utilities.showRequestError
import java.util.Collections

/**
 * Stores fetched posts in Cache.scheduledPosts, then reports success or failure to the optional callback.
 */
internal class FetchPostsCallback(
    private val schedule: Schedule,
    private val callback: ((Boolean) -> Unit)?
) : (Set<ScheduledPost>?) -> Unit {
    override fun invoke(posts: Set<ScheduledPost>?) {
        if (posts != null) {
            val sortedPosts = posts.toMutableList()

            // Lists of zero or one post need no sort.
            if (sortedPosts.size > 1)
                Collections.sort(sortedPosts, DatedItemComparator<ScheduledPost>())

            Cache.setScheduledPosts(sortedPosts)
            schedule.putCacheTime()
            schedule.refresh2()

            callback?.invoke(true)
        } else {
            schedule.showRequestError()
            callback?.invoke(false)
        }

        // Loading is cleared on both paths, after the callback has run.
        schedule.clearLoading()
    }
}
