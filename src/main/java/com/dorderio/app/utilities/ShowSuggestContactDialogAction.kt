/*
 * Opens the feedback form with a ContactErrorReasonSetter holding the given reason, callable with
 * no arguments.
 */
package com.dorderio.app.utilities

import android.app.Activity

class ShowSuggestContactDialogAction(val activity: Activity, val reason: String) : () -> Unit {
    override fun invoke() {
        activity.showFeedbackFormAppendingData(
            append = ContactErrorReasonSetter(reason, null)
        )
    }
}
