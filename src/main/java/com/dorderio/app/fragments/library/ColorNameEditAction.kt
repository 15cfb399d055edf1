package com.dorderio.app.fragments.library

import app.model.BrandKitColor

/** Renames a brand kit color to the name entered in the dialog; null closes the dialog. */
class ColorNameEditAction(val fragment: BrandKitColors, val item: BrandKitColor) : (String) -> Int? {
    override fun invoke(name: String): Int? {
        with(fragment) { item.update { this.name = name } }
        return null
    }
}
