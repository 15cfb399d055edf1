/*
 * When invoked, opens the held activity's feedback form and appends the stored reason and optional
 * error to its data.
 */
package com.dorderio.app.utilities

import android.app.Activity

internal class ContactErrorShowAction(
    private val activity: Activity,
    private val reason: String,
    private val error: Throwable?
) : () -> Unit {
    override fun invoke() {
        activity.showFeedbackFormAppendingData(append = ContactErrorReasonSetter(reason, error))
    }
}
