/*
 * Predicate matching the activity's current post; it reads activity.post on each call, so it
 * follows later changes.
 */
package com.dorderio.app.activity.main

import app.model.ScheduledPost

internal class IsSelectedPost(private val activity: SchedulePostActivity) : (ScheduledPost) -> Boolean {
    override fun invoke(p1: ScheduledPost) = p1 == activity.post
}
