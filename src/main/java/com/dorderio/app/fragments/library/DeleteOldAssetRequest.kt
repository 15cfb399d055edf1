package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType

/**
 * Deletes the asset being replaced, once its replacement has been created.
 */
internal class DeleteOldAssetRequest(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val type: BrandKitAssetType,
    private val existing: BrandKitItem,
    private val asset: BrandKitItem
) : () -> Unit {
    override fun invoke() {
        FirestarterK(
            context = placeholders.activity,
            path = "${type.buildEndpoint(placeholders.brandKitContext.endpointBase)}/${existing.assetId}",
            apiVersion = placeholders.brandKitContext.apiVersion,
            method = MethodType.DELETE,
            completion = DeleteOldAssetResponse(placeholders, asset, type, existing)
        )
    }
}
