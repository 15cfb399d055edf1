/*
 * Runs with the id the editor returns for a newly created element. It records that id on the
 * licenseable item and starts license tracking when purchase data exists. It then opens the layers
 * panel for the element.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.MarketplaceItem
import kotlin.jvm.internal.Lambda

internal class DesignEditorActivityPlaceVectorOrImageLicenseCallback(
    private val licenseable: MarketplaceItem?,
    private val activity: DesignEditorActivity,
    private val type: String,
    private val isVector: Boolean
) : Lambda<Unit>(1), Function1<String, Unit> {
    override fun invoke(id: String) {
        // Strips surrounding double quotes, so "abc" becomes abc; an id without quotes passes
        // unchanged.
        val id = id.trim('"')

        licenseable?.willReplaceSvgId = id
        // Subscription items are checked before paid ones; both need purchase data, otherwise no
        // license step runs.
        if (licenseable?.includedInSubscription == true && licenseable.purchaseJson != null) {
            activity.listenForImageToLayoutBoxConversion(licenseable, type)
            activity.addLicensedElement(licenseable)
        } else if (licenseable?.paid == true && licenseable.purchaseJson != null) {
            activity.listenForImageToLayoutBoxConversion(licenseable, type)
            activity.registerMedia(licenseable, id, false)
        }

        activity.openAddLayers(id)

        // For vectors, selection waits for this type's content-creation event, handled once.
        if (isVector) {
            activity.eventListener?.subscribeOnce("design.$type.create.content",
                DesignEditorActivityPlaceVectorOrImageSelectCallback(activity, id)
            )
        }
    }
}
