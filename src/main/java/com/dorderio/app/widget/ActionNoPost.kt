/*
 * Rejects every scheduled post, and the argument is never examined.
 */
package com.dorderio.app.widget

import app.model.ScheduledPost

val ActionNoPost = { scheduledPost: ScheduledPost -> false }
