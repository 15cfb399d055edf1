/*
 * Applies a content edit after the server accepts it. A non-null result gives the content the
 * asset plus the clone's libraryResourceId and assetType, then refreshes the placeholder. A null
 * result clears loading and shows an error.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import com.dorderio.app.model.BrandKitContent
import app.network.NetworkResult
import org.json.JSONObject

internal class UpdateCallback(
    private val content: BrandKitContent,
    private val asset: BrandKitItem,
    private val clone: BrandKitContent,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val andDo: (() -> Unit)?
) : (NetworkResult<JSONObject?>) -> Unit {
    override fun invoke(response: NetworkResult<JSONObject?>) {
        val result = response.result

        if (result != null) {
            content.setAsset(asset)
            content.libraryResourceId = clone.libraryResourceId
            content.assetType = clone.assetType

            BrandKitElementsWithPlaceholders.setPlaceholderContent(placeholders, content)

            // When andDo is supplied it runs instead of clearing loading; clearLoading is called
            // only when andDo is null.
            andDo?.invoke() ?: placeholders.clearLoading()
        } else {
            placeholders.clearLoading()
            placeholders.showLoadError(true)
        }
    }
}
