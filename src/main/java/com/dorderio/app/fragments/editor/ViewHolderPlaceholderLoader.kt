/*
 * Adds a crop transformation to a placeholder request for non-background items; unlike the image
 * and thumbnail loaders, it sets no resize.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import kotlin.jvm.internal.Lambda

internal class ViewHolderPlaceholderLoader(private val item: EditorElement, private val holder: Layers.ViewHolder) : Lambda<Unit>(2), (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, rc: RequestCreator) {
        if (item.type != ElementType.background) {
            // Passes false for both positional flags and fit = true; a null transformation leaves
            // the request as it is.
            holder.createCropTransformation(item, false, false, fit = true)?.let {
                rc.transform(it)
            }
        }
    }
}
