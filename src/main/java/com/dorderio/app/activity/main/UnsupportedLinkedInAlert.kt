/*
 * Adds a Remove button that strips flagged LinkedIn company-page targets from the activity, and
 * logs an analytics event each time the builder is configured.
 */
package com.dorderio.app.activity.main

import app.callbacks2.Analytics
import com.dorderio.invitations.R
import org.jetbrains.anko.AlertBuilder

internal class UnsupportedLinkedInAlert(private val activity: SchedulePostActivity) : (AlertBuilder<*>) -> Unit {
    override fun invoke(p1: AlertBuilder<*>) = with(activity) {
        p1.positiveButton(R.string.remove, RemoveUnsupportedTargetClick(this))
        Analytics.logSimpleEvent("LinkedIn company page blocked")
    }
}
