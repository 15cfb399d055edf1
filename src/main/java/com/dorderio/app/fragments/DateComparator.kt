/*
 * Orders scheduled posts by the last of their times, ascending; times must be non-empty.
 */
package com.dorderio.app.fragments

import app.model.ScheduledPost

class DateComparator : Comparator<ScheduledPost> {
    override fun compare(t: ScheduledPost, u: ScheduledPost): Int =
        t.times.last().compareTo(u.times.last())
}
