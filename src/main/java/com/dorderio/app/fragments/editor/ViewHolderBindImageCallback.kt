/*
 * On a successful load, asks the holder to request the item's thumbnail if needed, but only while
 * the holder still shows the captured position.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda

internal class ViewHolderBindImageCallback(private val position: Int, private val item: EditorElement) : Lambda<Unit>(2), (Layers.ViewHolder, Boolean) -> Unit {
    override fun invoke(holder: Layers.ViewHolder, error: Boolean) {
        if (!error && position == holder.adapterPosition)
            holder.requestThumbnailIfNeeded(position, item)
    }
}
