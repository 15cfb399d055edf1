/*
 * Deferred check that marks the item's thumbnail as failed and shows the placeholder if the holder
 * still shows the captured position but has no drawable.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda

internal class ViewHolderThumbnailFallback(private val holder: Layers.ViewHolder, private val position: Int, private val item: EditorElement) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() {
        val holderPosition = holder.adapterPosition
        if (holderPosition == position && holder.imageView.drawable == null) {
            item.thumbUrl = "failed"
            holder.showImagePlaceholder(position, item)
        }
    }
}
