/*
 * Fills an alert builder with two buttons: delete, which removes the post through the schedule,
 * and cancel.
 */
package com.dorderio.app.fragments

import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder
import app.model.ScheduledPost

private class ConfirmDeleteAlert(val schedule: Schedule, val post: ScheduledPost) : (AlertBuilder<*>) -> Unit {
    override fun invoke(builder: AlertBuilder<*>) {
        builder.positiveButton(R.string.action_delete) {
            schedule.deletePost(post)
        }
        // Cancel runs no action, so the post stays scheduled.
        builder.negativeButton(android.R.string.cancel) {}
    }
}
