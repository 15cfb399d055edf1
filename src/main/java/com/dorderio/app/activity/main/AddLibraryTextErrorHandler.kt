/*
 * Passes an error from adding library text straight to the activity's showError.
 */
package com.dorderio.app.activity.main

internal class AddLibraryTextErrorHandler(
    private val activity: DesignEditorActivity
) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        activity.showError(t)
    }
}
