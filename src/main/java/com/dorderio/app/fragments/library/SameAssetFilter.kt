package com.dorderio.app.fragments.library

import app.model.BrandKitItem

/**
 * Predicate matching items whose assetId equals the assetId of the given update.
 */
internal class SameAssetFilter(val thisUpdate: BrandKitItem) : (BrandKitItem) -> Boolean {
    override fun invoke(item: BrandKitItem): Boolean = item.assetId == thisUpdate.assetId
}
