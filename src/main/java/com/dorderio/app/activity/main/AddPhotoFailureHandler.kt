/*
 * Reports a failed photo add on the given activity, clearing loading and refreshing the toolbar
 * only when removed is true.
 */
package com.dorderio.app.activity.main

internal class AddPhotoFailureHandler(
    private val removed: Boolean,
    private val t: Throwable
) : (DesignEditorActivity) -> Unit {
    override fun invoke(target: DesignEditorActivity) {
        if (removed) {
            target.hideLoading()
            target.updateToolbarButtons()
        }

        target.showError(t)
    }
}
