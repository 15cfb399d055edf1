/*
 * Tests whether a sticker is a DrawableSticker whose media licenseId equals the marketplace item's
 * licenseId.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.MarketplaceItem
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.Sticker

private class LicensedStickerMatcher(private val licensedItem: MarketplaceItem) : Function1<Sticker, Boolean> {
    /**
     * Non-drawable stickers compare as null and match only an item whose licenseId is null.
     */
    override fun invoke(it: Sticker) = (it as? DrawableSticker)?.media?.licenseId == licensedItem.licenseId
}
