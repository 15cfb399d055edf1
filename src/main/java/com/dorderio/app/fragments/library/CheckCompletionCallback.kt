/*
 * Applies a color edit once the server confirms it. A non-null result copies the clone's color
 * code onto the shown asset and refreshes its placeholder, while a null result clears loading and
 * shows an error.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitColor
import app.network.NetworkResult
import org.json.JSONObject

internal class CheckCompletionCallback(
    private val asset: BrandKitColor,
    private val clone: BrandKitColor,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitColor>,
    private val key: String
) : (NetworkResult<JSONObject?>) -> Unit {
    override fun invoke(response: NetworkResult<JSONObject?>) {
        val result = response.result

        if (result != null) {
            asset.colorCode = clone.colorCode
            placeholders.updateAsset(asset, key)
        } else {
            placeholders.clearLoading()
            placeholders.showLoadError(true)
        }
    }
}
