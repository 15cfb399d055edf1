/*
 * Converts a BrandKitItem to media and keeps the source item as its asset.
 */
package com.dorderio.app.fragments.create

import app.model.BrandKitItem

val LicensedAssetToItem = { it: BrandKitItem ->
    it.toMedia().apply {
        asset = it
    }
}
