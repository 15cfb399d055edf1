/*
 * Predicate that matches posts equal to the given one by ==.
 */
package com.dorderio.app.fragments

import app.model.ScheduledPost

private class DeletePostMatch(val post: ScheduledPost) : (ScheduledPost) -> Boolean {
    override fun invoke(it: ScheduledPost) = it == post
}
