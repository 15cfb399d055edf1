/*
 * Formats a date through ScheduledPost.formatDate, passing true as its flag.
 */
package com.dorderio.app.fragments

import app.model.ScheduledPost
import java.util.Date

private object ConfirmDeleteDateLabel : (Date) -> Any? {
    override fun invoke(d: Date) = ScheduledPost.formatDate(d, true)
}
