/*
 * Callback for an availability check that hides the progress indicator and, only when the result
 * is available, opens the editor on the best-matching post.
 */
package com.dorderio.app.fragments

import android.view.View
import app.model.ScheduledPost
import java.util.Date

internal class EditPostDoneCallback(
        val schedule: Schedule,
        val post: ScheduledPost,
        val duplicate: Boolean,
        val time: Date,
        val ids: kotlin.collections.Collection<String>
) : (Boolean) -> Unit {
    override fun invoke(available: Boolean) { schedule?.run {
        setProgressVisibility(View.GONE)

        if (available) {
            // Look for a post already scheduled at this time for any of these ids, preferring a posted one
            val mostLikelySamePost = items.firstOrNull {
                // A match needs its last time equal to time and at least one of its id values in
                // ids.
                it.isPublished && it.times.lastOrNull() == time && it.ids.values.intersect(ids).isNotEmpty()
            } ?: items.firstOrNull {
                it.times.lastOrNull() == time && it.ids.values.intersect(ids).isNotEmpty()
            }

            mostLikelySamePost?.run {
                // A published or due match goes to editPost as a clone rather than the listed
                // instance; a pending match is passed itself.
                if (isPublished || isDue)
                    editPost(clone() as ScheduledPost, null, duplicate = duplicate)
                else
                    editPost(this, null, duplicate = duplicate)
            } ?: run {
                editPost(post, null, duplicate = duplicate)
            }   // Otherwise, edit the given post
        }
    } }
}
