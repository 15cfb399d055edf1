/*
 * Builds a LogoAsset when the element's type matches LOGO, ignoring case; otherwise it returns
 * null.
 */
package com.dorderio.app.fragments.library

import app.model.LogoAsset
import org.json.JSONObject

internal val logoAssetParser = { joElement: JSONObject ->
    if (joElement.optString("type").equals(BrandKitAssetType.LOGO.name, ignoreCase = true)) LogoAsset(joElement) else null
}
