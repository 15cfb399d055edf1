package com.dorderio.app.fragments.library

import app.model.BrandKitItem

/**
 * Update block that writes the new name onto the given item.
 */
internal class EditNameSetter(val newName: String) : Function1<BrandKitItem, Unit> {
    override fun invoke(it: BrandKitItem) {
        it.name = newName
    }
}
