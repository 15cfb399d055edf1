package com.dorderio.app.fragments.library

import app.model.BrandKitItem

/**
 * Update block that assigns the given string as the item's name.
 */
internal class NamedElementNameSetter(val value: String) : Function1<BrandKitItem, Unit> {
    override fun invoke(item: BrandKitItem) {
        item.name = value
    }
}
