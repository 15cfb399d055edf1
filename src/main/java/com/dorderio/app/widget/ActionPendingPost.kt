/*
 * True for unpublished posts that ScheduledPost.hasTimeAfter(post, null, 1) accepts.
 */
package com.dorderio.app.widget

import app.model.ScheduledPost

val ActionPendingPost = { scheduledPost: ScheduledPost -> !scheduledPost.isPublished && ScheduledPost.hasTimeAfter(scheduledPost, null, 1) }
