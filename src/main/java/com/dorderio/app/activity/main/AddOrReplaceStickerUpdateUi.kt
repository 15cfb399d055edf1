/*
 * UI step after an in-place sticker update. It redraws the view, optionally records the edit, and
 * rebuilds the editor element when the type or background flag changed. Unlike the bitmap variant,
 * it completes no download.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView

internal class AddOrReplaceStickerUpdateUi(
	private val recordReplace: Boolean,
	private val stickerToReplace: DrawableSticker,
	private val originalType: DrawableSticker.Type,
	private val originallyBackgroundRemoved: Boolean,
	private val media: Media
) : (StickerViewEditorActivity) -> Unit {

	override fun invoke(activity: StickerViewEditorActivity) {
		(activity.findCachedViewById(R.id.stickerView) as StickerView).invalidate()

		if (recordReplace)
			activity.onElementUpdated(stickerToReplace)

		// A change is detected by comparing values taken before the edit, e.g. originalType
		// against the sticker's current type.
		if (
			originalType != stickerToReplace.type ||
			originallyBackgroundRemoved != media.backgroundRemoved
		) {
			activity.updateElement(activity.toEditorElement(stickerToReplace))
		}
	}
}
