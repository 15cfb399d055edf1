/*
 * UI step after an in-place bitmap replacement that modify did not handle. It redraws the sticker
 * view and rebuilds the editor element when the sticker's kind changed. It then optionally records
 * the edit and completes the download.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import kotlin.jvm.internal.Ref

internal class AddOrReplaceStickerBitmapUpdateUi(
	private val originalType: DrawableSticker.Type,
	private val stickerToReplace: DrawableSticker,
	private val originallyBackgroundRemoved: Boolean,
	private val media: Media,
	private val recordReplace: Boolean,
	private val downloadId: Ref.ObjectRef<String>
) : (StickerViewEditorActivity) -> Unit {

	override fun invoke(activity: StickerViewEditorActivity) {
		(activity.findCachedViewById(R.id.stickerView) as StickerView).invalidate()

		// The element is rebuilt only if reset changed the sticker type or the media's
		// background-removed flag now differs from its value before the edit.
		if (
			originalType != stickerToReplace.type ||
			originallyBackgroundRemoved != media.backgroundRemoved
		) {
			activity.updateElement(activity.toEditorElement(stickerToReplace))
		}

		if (recordReplace)
			activity.onElementUpdated(stickerToReplace)
		activity.completeStickerDownload(downloadId.element)
	}
}
