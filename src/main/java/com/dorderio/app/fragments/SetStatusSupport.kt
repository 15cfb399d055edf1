/*
 * Opens the feedback form, where SetStatusReportError adds the error reason to the appended data.
 */
package com.dorderio.app.fragments

import android.app.Activity
import com.dorderio.app.utilities.showFeedbackFormAppendingData

internal object SetStatusSupport : (Activity) -> Unit {
    override fun invoke(p1: Activity) {
        p1.showFeedbackFormAppendingData(append = SetStatusReportError)
    }
}
