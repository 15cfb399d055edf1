/*
 * Handles the server reply to creating a brand kit asset. A reply with an id becomes a new asset
 * marked justCreated. With deleteOld, that asset replaces the placeholder and deleting the old
 * asset is handed on as the follow-up action. Without it, the asset is added to the brand kit and
 * updated in place. Any other reply clears loading and shows an error.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import com.dorderio.app.model.Event
import app.network.NetworkResult
import org.json.JSONObject

internal class AddNewAndUpdateOrAddCallback(
    private val type: BrandKitAssetType,
    private val deleteOld: Boolean,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val placeholderKey: String,
    private val existing: BrandKitItem
) : (NetworkResult<JSONObject>) -> Unit {
    override fun invoke(response: NetworkResult<JSONObject>) {
        val result = response.result
        // A null result, or one without "id", leaves newAsset null and so takes the error branch.
        val newAsset = if (result?.has("id") == true)
            type.createAsset(result, true)
        else
            null

        if (newAsset != null) {
            newAsset.justCreated = true

            if (deleteOld) {
                placeholders.replaceAsset(
                    asset = newAsset,
                    placeholderKey = placeholderKey,
                    andDo = DeleteOldAssetRequest(placeholders, type, existing, newAsset)
                )
            } else {
                val addedType = newAsset.addTo(placeholders.brandKitContext, newAsset.folderId, false)
                Event("cmdBrandKitItemsUpdated", data = addedType, flag = true).post(0L)
                placeholders.updateAsset(newAsset, placeholderKey)
            }
        } else {
            placeholders.clearLoading()
            placeholders.showLoadError(true)
        }
    }
}
