/*
 * Returns true for any scheduled post without inspecting it at all.
 */
package com.dorderio.app.widget

import app.model.ScheduledPost

val ActionEditPostAnyPost = { scheduledPost: ScheduledPost -> true }
