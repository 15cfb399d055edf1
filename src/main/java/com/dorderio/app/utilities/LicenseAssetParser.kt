/*
 * Builds a brand kit item from one JSON asset by its "type"; when parseType gives null, so does
 * this.
 */
package com.dorderio.app.utilities

import app.model.BrandKitItem
import com.dorderio.app.fragments.library.BrandKitAssetType
import org.json.JSONObject

internal val LicenseAssetParser: (JSONObject) -> BrandKitItem? = { joAsset ->
    BrandKitAssetType.parseType(joAsset.getString("type"))?.createAsset(joAsset)
}
