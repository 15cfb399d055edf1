/*
 * Keeps a brand kit item only when its raw type string parses to the expected asset type.
 */
package com.dorderio.app.utilities

import app.model.BrandKitItem
import com.dorderio.app.fragments.library.BrandKitAssetType

internal class LicensedTypeFilter(private val expectingType: BrandKitAssetType) : (BrandKitItem) -> Boolean {
    override fun invoke(item: BrandKitItem): Boolean =
            BrandKitAssetType.parseType(item.type) == expectingType
}
