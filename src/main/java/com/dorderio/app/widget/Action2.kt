package com.dorderio.app.widget

import app.model.ScheduledPost

/**
 * Always fails for every scheduled post; the post is never read.
 */
val Action2 = { scheduledPost: ScheduledPost -> false }
