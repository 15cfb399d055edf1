/*
 * After a failed reload, refreshes the image and toolbar state when the image was removed, then
 * always shows the error.
 */
package com.dorderio.app.activity.main

class ReloadFailureHandler(
    private val removed: Boolean,
    private val t: Throwable
) : (DesignEditorActivity) -> Unit {

    override fun invoke(activity: DesignEditorActivity) {
        with(activity) {
            if (removed) {
                onImageRemoved()
                updateToolbarButtons()
            }

            showError(t)
        }
    }

}
