/*
 * Swaps a loaded preview for its resized variant. The request runs when the first load failed or
 * the rewritten URL differs, so a success with an unchanged URL does nothing.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.app.utilities.replaceImageSize

internal class LoadPreviewLoaded(
    private val previewUrl: String,
    private val ivPreview: ImageView
) : (DesignEditorActivity, Boolean) -> Unit {
    override fun invoke(activity: DesignEditorActivity, success: Boolean) {
        // No load is started on an activity that is finishing or destroyed.
        if (!activity.isDestroyed && !activity.isFinishing) {
            val smallPreviewUrl = previewUrl.replaceImageSize("/877/")

            if (!success || smallPreviewUrl != previewUrl)
                activity.loadImageWithCallback(
                    smallPreviewUrl,
                    ivPreview,
                    callback = activity,
                    throwableCallback = LoadPreviewPlaceholder(success, ivPreview)
                )
        }
    }
}
