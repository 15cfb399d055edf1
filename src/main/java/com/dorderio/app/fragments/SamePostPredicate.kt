/*
 * Matches posts equal to the given one under ScheduledPost's equals.
 */
package com.dorderio.app.fragments

import app.model.ScheduledPost

internal final class SamePostPredicate(val post: ScheduledPost) : (ScheduledPost) -> Boolean {
    override fun invoke(it: ScheduledPost) = it == post
}
