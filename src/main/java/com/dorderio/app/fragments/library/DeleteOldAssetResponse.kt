/*
 * Finishes replacing an asset after the old one's DELETE returns. Loading is cleared and the new
 * asset is added to the brand kit whatever the status. Only a 204 reply also removes the old
 * asset, matched by assetId, from the cached lists chosen by type. A cmdBrandKitItemsUpdated event
 * carrying the type is posted in every case.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import com.dorderio.app.model.Event
import com.dorderio.app.model.brandKitItems
import com.dorderio.app.model.brandKitContents
import com.dorderio.app.model.brandKitContentsById
import com.dorderio.app.model.brandKitFonts
import com.dorderio.app.model.brandKitFontsById
import com.dorderio.app.model.brandKitImagesById
import com.dorderio.app.model.brandKitTextsById
import com.dorderio.app.model.brandKitPalettes
import com.dorderio.app.model.brandKitTextsById
import com.dorderio.app.model.brandKitVideosById
import app.network.NetworkResult
import java.net.HttpURLConnection

internal class DeleteOldAssetResponse(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val asset: BrandKitItem,
    private val type: BrandKitAssetType,
    private val existing: BrandKitItem
) : (NetworkResult<Any?>) -> Unit {
    override fun invoke(response: NetworkResult<Any?>) {
        placeholders.clearLoading()

        // This runs before the status check, so the new asset stays in the brand kit even when the
        // delete fails.
        asset.addTo(placeholders.brandKitContext, asset.folderId, false)

        // Only 204 No Content counts as a successful delete; any other status, 200 included,
        // leaves the old asset in the caches.
        if (response.status == HttpURLConnection.HTTP_NO_CONTENT) {
            // Caches that hold a single list are wrapped under key 0 so all types are searched the same way
            val map: Map<Long, List<BrandKitItem>> = when (type) {
                BrandKitAssetType.COLOR -> LinkedHashMap<Long, MutableList<out BrandKitItem>>().apply {
                    placeholders.brandKitContext.brandKitItems?.let { put(0L, it) }
                }
                BrandKitAssetType.IMAGE -> placeholders.brandKitContext.brandKitImagesById
                BrandKitAssetType.LOGO -> placeholders.brandKitContext.brandKitTextsById
                BrandKitAssetType.ICON -> placeholders.brandKitContext.brandKitFontsById
                BrandKitAssetType.VIDEO -> placeholders.brandKitContext.brandKitVideosById
                BrandKitAssetType.TEXT -> placeholders.brandKitContext.brandKitTextsById
                BrandKitAssetType.FONT -> LinkedHashMap<Long, MutableList<out BrandKitItem>>().apply {
                    placeholders.brandKitContext.brandKitFonts?.let { put(0L, it) }
                }
                BrandKitAssetType.FOLDER -> placeholders.brandKitContext.brandKitContentsById
                BrandKitAssetType.PALETTE -> LinkedHashMap<Long, MutableList<out BrandKitItem>>().apply {
                    placeholders.brandKitContext.brandKitPalettes?.let { put(0L, it) }
                }
                BrandKitAssetType.CONTENT -> LinkedHashMap<Long, MutableList<out BrandKitItem>>().apply {
                    placeholders.brandKitContext.brandKitContents?.let { put(0L, it) }
                }
            }

            // Each list loses at most its first match, so duplicates survive: a list with ids 5,
            // 7, 5 and an existing id of 5 becomes 7, 5.
            for ((_, v) in map)
                v.indexOfFirst { it.assetId == existing.assetId }.takeIf { it >= 0 }?.let { idx ->
                    (v as MutableList<*>).removeAt(idx)
                }
        }

        Event("cmdBrandKitItemsUpdated", data = type, flag = true).post(0L)
    }
}
