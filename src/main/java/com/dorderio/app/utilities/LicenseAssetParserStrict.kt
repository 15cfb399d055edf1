/*
 * Works like LicenseAssetParser, except that createAsset receives true as its second argument; an
 * unparsed type still yields null.
 */
package com.dorderio.app.utilities

import app.model.BrandKitItem
import com.dorderio.app.fragments.library.BrandKitAssetType
import org.json.JSONObject

internal val LicenseAssetParserStrict: (JSONObject) -> BrandKitItem? = { joAsset ->
    BrandKitAssetType.parseType(joAsset.getString("type"))?.createAsset(joAsset, true)
}
