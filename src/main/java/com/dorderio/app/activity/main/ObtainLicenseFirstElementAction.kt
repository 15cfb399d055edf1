/*
 * Places a media asset in place of the item's target element. The converted media takes over
 * willReplaceSvgId and is placed without a picking flow.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.MarketplaceItem
import app.model.MediaAsset

internal class ObtainLicenseFirstElementAction(
    private val activity: DesignEditorActivity,
    private val firstElement: MediaAsset,
    private val licenseable: MarketplaceItem
) : () -> Unit {
    override fun invoke() {
        firstElement.toMedia().let { media ->
            media.willReplaceSvgId = licenseable.willReplaceSvgId
            activity.placeSelectedPhotos(media, flow = null, replaceExisting = true)
        }
    }
}
