/*
 * On a successful load, shows the item's image placeholder in the holder, but only if the holder
 * still shows the captured position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda

internal class ViewHolderThumbnailCallback(private val position: Int, private val item: EditorElement) : Lambda<Unit>(2), (Layers.ViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Layers.ViewHolder, error: Boolean) {
        if (!error && position == holder.adapterPosition)
            holder.showImagePlaceholder(position, item)
    }
}
