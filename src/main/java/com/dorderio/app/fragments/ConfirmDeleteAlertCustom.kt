/*
 * Sets up a confirm-delete alert on the builder, with delete calling schedule.deletePost for this
 * post.
 */
package com.dorderio.app.fragments

import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder
import app.model.ScheduledPost

private class ConfirmDeleteAlertCustom(val schedule: Schedule, val post: ScheduledPost) : (AlertBuilder<*>) -> Unit {
    override fun invoke(builder: AlertBuilder<*>) {
        builder.positiveButton(R.string.action_delete) {
            schedule.deletePost(post)
        }
        // The cancel handler is empty, so choosing it leaves the post untouched.
        builder.negativeButton(android.R.string.cancel) {}
    }
}
