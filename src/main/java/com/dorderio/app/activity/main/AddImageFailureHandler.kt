/*
 * Reports a failed image add to the activity and always shows the error.
 */
package com.dorderio.app.activity.main

internal class AddImageFailureHandler(
    private val activity: DesignEditorActivity,
    private val base64UploadId: String
) : (Throwable) -> Unit {
    override fun invoke(t: Throwable) {
        // remove returns true only while the id is still pending, so a second handler for the same
        // id skips the loading and toolbar reset.
        if (activity.backgroundIds.remove(base64UploadId)) {
            activity.hideLoading()
            activity.updateToolbarButtons()
        }

        activity.showError(t)
    }
}
