/*
 * Finishes licensing a marketplace item, given the activity and either the licensed brand kit
 * items or null. On null it stops tracking the element the item was meant to replace. It then
 * re-registers that element as media when the item was counted as in the subscription before but
 * no longer is, and otherwise deletes it in the web view. With data, the items are added quietly
 * to the brand kit. The first media asset of the expected type then replaces the image after the
 * cart is cleared, or fills the template; with no such asset, an online media copy of the license
 * data is placed.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import app.model.BrandKitItem
import app.model.MediaAsset
import app.util.callDesignPair
import com.dorderio.app.fragments.library.BrandKitAssetType
import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.addAssetsToBrandKitQuietly
import kotlin.jvm.internal.Lambda
import com.dorderio.invitations.R

internal class DesignEditorActivityObtainLicenseAndPlaceOnCanvas5(
    private val replaceAsImage: Boolean,
    private val licenseable: MarketplaceItem,
    private val wasIncludedInSubscription: Boolean,
    private val expectingType: BrandKitAssetType
) : Lambda<Unit>(2), Function2<DesignEditorActivity, List<BrandKitItem>?, Unit> {
    override fun invoke(activity: DesignEditorActivity, data: List<BrandKitItem>?) {
        activity.handleBackIfIdle(true)

        if (data == null) {
            if (wasIncludedInSubscription && !licenseable.includedInSubscription) {
                // willReplaceSvgId must already be set here, or each null branch fails with an
                // exception.
                activity.elementIdsPendingUpdate.remove(licenseable.willReplaceSvgId!!)
                activity.registerMedia(licenseable, licenseable.willReplaceSvgId!!, replaceAsImage)
            } else {
                activity.elementIdsPendingUpdate.remove(licenseable.willReplaceSvgId!!)
                activity.findViewById<WebView>(R.id.webView)?.run {
                    callDesignPair(licenseable.willReplaceSvgId!!, "delete")
                }
            }

            return
        }

        activity.addAssetsToBrandKitQuietly(data)
        // First asset of the expected brand kit type, used only if it is a media asset
        val asset = data.firstOrNull { BrandKitAssetType.parseType(it.type) == expectingType } as? MediaAsset
        if (replaceAsImage && asset != null) {
            activity.clearShoppingCart {
                activity.replaceAsImage(asset, licenseable)
            }
        } else if (asset != null) {
            activity.placeTemplate(asset, licenseable.willReplaceSvgId!!)
        } else {
            // Built with the online-URL media type; copying the license data carries the item's
            // licensing over to the placed media.
            val media = Media(Media.run { typeOnlineUrl })
            media.copyLicenseDataFrom(licenseable)
            activity.clearShoppingCart {
                activity.placeMedia(media)
            }
        }
    }
}
