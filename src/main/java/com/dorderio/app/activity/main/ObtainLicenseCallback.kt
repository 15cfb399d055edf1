/*
 * Handles the result of licensing a marketplace item; handleBackIfIdle runs first. Licensed media
 * are placed after the shopping cart is cleared. An item no longer included in the subscription is
 * registered again. Otherwise the element waiting for replacement is deleted.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import app.util.callDesignPair
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.Media
import com.dorderio.invitations.R

internal class ObtainLicenseCallback(
    private val wasIncludedInSubscription: Boolean,
    private val licenseable: MarketplaceItem,
    private val replaceAsImage: Boolean,
    private val flow: MediaPickingFlow
) : (DesignEditorActivity, List<Media>?) -> Unit {
    override fun invoke(activity: DesignEditorActivity, licensed: List<Media>?) {
        activity.handleBackIfIdle(true)
        if (licensed != null) {
            activity.clearShoppingCart(ObtainLicenseOnCanvasAction(activity, licensed, flow))
        } else if (wasIncludedInSubscription && !licenseable.includedInSubscription) {
            // Both of these branches need willReplaceSvgId to be set; a null value throws.
            activity.elementIdsPendingUpdate -= licenseable.willReplaceSvgId!!
            activity.registerMedia(licenseable, licenseable.willReplaceSvgId!!, replaceAsImage)
        } else {
            // Get rid of the original element
            activity.elementIdsPendingUpdate -= licenseable.willReplaceSvgId!!
            // If the web view is not found, the delete is skipped, but the id has already left the
            // pending updates.
            activity.findViewById<WebView>(R.id.webView)
                ?.callDesignPair(licenseable.willReplaceSvgId!!, "delete")
        }
    }
}
