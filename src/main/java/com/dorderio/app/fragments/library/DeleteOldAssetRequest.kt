/*
 * Sends a DELETE for the asset being replaced. The URL is the type's endpoint for the context's
 * isCompany flag plus the existing asset's id, and the reply goes to DeleteOldAssetResponse along
 * with the new asset.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType

internal class DeleteOldAssetRequest(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val type: BrandKitAssetType,
    private val existing: BrandKitItem,
    private val asset: BrandKitItem
) : () -> Unit {
    override fun invoke() {
        FirestarterK<Any?>(
            context = placeholders.activity,
            endpoint = "${type.buildEndpoint(placeholders.brandKitContext.isCompany)}/${existing.assetId}",
            baseUrl = placeholders.brandKitContext.endpoint,
            method = MethodType.DELETE,
            callback = DeleteOldAssetResponse(placeholders, asset, type, existing)
        )
    }
}
