/*
 * Sizes a Picasso request to the layers' screen width minus holder padding by the fragment's
 * screen height, fitted with centerInside.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.ScreenFragment
import com.squareup.picasso.RequestCreator
import kotlin.jvm.internal.Lambda

internal class ViewHolderBindImageLoader(private val holder: Layers.ViewHolder, private val item: EditorElement) : Lambda<Unit>(2), (Recycler<*>, RequestCreator) -> Unit {
    override fun invoke(recycler: Recycler<*>, rc: RequestCreator) {
        rc.resize((holder.layers.screenSize.x - holder.horizontalPadding).toInt(), (recycler.fragment as ScreenFragment).screenSize.y).centerInside()

        // Background items skip cropping; for the others, a null transformation leaves the request
        // unchanged.
        if (item.type != ElementType.background)
            holder.createCropTransformation(item)?.let { rc.transform(it) }
    }
}
