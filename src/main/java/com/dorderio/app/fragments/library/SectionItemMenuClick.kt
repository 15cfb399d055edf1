package com.dorderio.app.fragments.library

import app.model.BrandKitItem

/**
 * Section row click: in edit mode it leaves edit mode, otherwise it opens the item menu at the
 * clicked position.
 */
internal class SectionItemMenuClick(val holder: BrandKitElements<BrandKitItem>.SectionViewHolder, val elements: BrandKitElements<BrandKitItem>) : Function1<Int, Unit> {
    override fun invoke(position: Int) {
        if (holder.inEditMode)
            holder.enableEditing(false)
        else
            elements.showItemMenu(holder.itemView, position)
    }
}
