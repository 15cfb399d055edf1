package com.dorderio.app.activity.main

import android.widget.ImageView
import app.model.Page

internal class LoadPreviewImage(
    private val projectPage: Page,
    private val ivPreview: ImageView,
    private val editor: DesignEditorActivity
) : (DesignEditorActivity, Boolean) -> Unit {
    override fun invoke(activity: DesignEditorActivity, success: Boolean) {
        if (!activity.isDestroyed && !activity.isFinishing) {
            val smallPreviewUrl = projectPage.adjustSizePath("/877/")

            // Loads the /877/ size of the page preview. Failures go to the cache and placeholder
            // rules, and success goes to the ping logic.
            activity.loadImageWithCallback(
                smallPreviewUrl,
                ivPreview,
                callback = activity,
                throwableCallback = LoadPreviewNoStore(activity, success, ivPreview),
                success = LoadPreviewCallback(editor, projectPage)
            )
        }
    }
}
