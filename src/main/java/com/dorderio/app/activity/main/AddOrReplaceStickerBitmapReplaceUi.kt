/*
 * UI step after an in-place bitmap replacement that modify handled: it optionally records the
 * edit, then completes the download.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

internal class AddOrReplaceStickerBitmapReplaceUi(
	private val recordReplace: Boolean,
	private val sticker: DrawableSticker,
	private val downloadId: Ref.ObjectRef<String>
) : (StickerViewEditorActivity) -> Unit {

	override fun invoke(activity: StickerViewEditorActivity) {
		if (recordReplace)
			// Only when the replacement is being recorded, mirroring the setElementBeingEdited
			// call made before the reset.
			activity.onElementUpdated(sticker)
		activity.completeStickerDownload(downloadId.element)
	}
}
