/*
 * Callback that, given the editor activity, adds one prepared sticker to its sticker view and
 * reports no download as complete.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView

internal class AddOrReplaceStickerAddUi(
	private val sticker: DrawableSticker
) : (StickerViewEditorActivity) -> Unit {

	override fun invoke(activity: StickerViewEditorActivity) {
		(activity.findCachedViewById(R.id.stickerView) as StickerView).addSticker(sticker)
	}
}
