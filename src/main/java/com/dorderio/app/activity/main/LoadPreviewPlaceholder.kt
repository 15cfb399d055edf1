/*
 * Prepares a preview request that keeps the currently shown image as placeholder after a
 * successful earlier load, and always resizes to the display.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeToDisplay
import com.squareup.picasso.RequestCreator

internal class LoadPreviewPlaceholder(
    private val success: Boolean,
    private val ivPreview: ImageView
) : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        if (success)
            creator.placeholder(ivPreview.drawable)

        creator.resizeToDisplay()
    }
}
