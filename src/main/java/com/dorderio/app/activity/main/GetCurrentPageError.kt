/*
 * Reports a failed current-page lookup to the user through the activity.
 */
package com.dorderio.app.activity.main

internal class GetCurrentPageError(private val activity: DesignEditorActivity) : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        activity.showError(error)
    }
}
