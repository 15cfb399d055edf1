/*
 * Prepares a preview image request. For projects created without opening, it skips Picasso's disk
 * and memory caches. After a successful earlier load, it keeps the current image as placeholder.
 * It always resizes to the display.
 */
package com.dorderio.app.activity.main

import android.widget.ImageView
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.resizeToDisplay
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator

internal class LoadPreviewNoStore(
    private val activity: DesignEditorActivity,
    private val success: Boolean,
    private val ivPreview: ImageView
) : (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, creator: RequestCreator) {
        if (activity.project?.isCreatedWithoutOpening == true)
            creator
                .networkPolicy(NetworkPolicy.NO_STORE)
                .memoryPolicy(MemoryPolicy.NO_STORE)

        if (success)
            creator.placeholder(ivPreview.drawable)

        creator.resizeToDisplay()
    }
}
