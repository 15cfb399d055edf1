package com.dorderio.app.fragments.library

import app.model.BrandKitItem

/**
 * Click handler that opens the item menu anchored to the holder's view for the clicked position.
 */
internal class ElementViewHolderOptionsClick(val elements: BrandKitElements<BrandKitItem>, val holder: BrandKitElements<BrandKitItem>.ElementViewHolder) : Function1<Int, Unit> {
    override fun invoke(position: Int) {
        elements.showItemMenu(holder.itemView, position)
    }
}
