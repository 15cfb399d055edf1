/*
 * Opens the post editor for a scheduled post, directly or after loading what it needs. A clicked
 * due post on a valid screen triggers a refetch of all scheduled posts, and EditPostDoneCallback
 * gets the post's last time and its ids for that time. Otherwise the first future time is chosen
 * and the post's design is looked up in the current user's cached projects. Editing then starts at
 * once or after the project loads.
 */
package com.dorderio.app.fragments

import android.content.Intent
import app.core.isValid
import android.view.View
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.model.Cache
import app.model.ScheduledPost
import com.dorderio.app.utilities.fetchProjectWithId
import com.dorderio.app.utilities.fetchScheduledPosts
import com.dorderio.app.utilities.getUserId
import com.dorderio.core.util.toJsonString
import java.util.Date

internal final class EditPostAction(
    val clickedPost: ScheduledPost?,
    val schedule: Schedule,
    val post: ScheduledPost,
    val duplicate: Boolean
) : () -> Unit {
    override fun invoke() {
        // A due post is refetched first, but only while the screen is valid.
        if (clickedPost?.isDue == true && schedule.isValid) {
            schedule.setRefreshing(true)
            schedule.setLoadingVisibility(View.VISIBLE)
            val date = post.times.last()
            // The ids map is keyed by pairs; only entries whose second part equals the last time
            // are passed on.
            val callback = EditPostDoneCallback(
                schedule,
                post,
                duplicate,
                date,
                post.ids.filter { it.key.second == date }.values
            )
            fetchScheduledPosts(schedule.activity, false, callback = FetchPostsCallback(schedule, callback))
        } else {
            val date = Date()
            // Null when every time has passed or times is empty, so the DATE extra then carries
            // null.
            val upcomingDate = post.times.firstOrNull { it > date }
            val usid = getUserId()
            // search through the cache
            val project = Cache.projectsByKey.filterKeys { usid in it }.values.flatten().find { candidate ->
                candidate.pages.any { it.id == post.designId }
            }

            // A project that is not cached or is marked for reload is fetched by id, and
            // EditPostCallback opens the editor.
            if (project == null || project.mustReload) {
                schedule.setLoadingVisibility(View.VISIBLE)
                fetchProjectWithId(schedule.activity, post.projectId,
                    EditPostCallback(schedule, post, upcomingDate, duplicate)
                )
            } else
                schedule.startActivity(schedule.activity?.let {
                    Intent(it, SchedulePostActivity::class.java)
                        .putExtra("argProject", project.toJsonString())
                        .putExtra("item", post.toJsonString())
                        .putExtra("DATE", upcomingDate)
                        .putExtra("DUPLICATING", duplicate)
                })
        }
    }
}
