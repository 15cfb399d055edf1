/*
 * Final UI step for a new bitmap sticker: it adds the sticker to the view, then reports the
 * download id as complete.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import kotlin.jvm.internal.Ref

internal class AddOrReplaceStickerBitmapAddUi(
	private val sticker: DrawableSticker,
	private val downloadId: Ref.ObjectRef<String>
) : (StickerViewEditorActivity) -> Unit {

	override fun invoke(activity: StickerViewEditorActivity) {
		(activity.findCachedViewById(R.id.stickerView) as StickerView).addSticker(sticker)
		// The id is read from the shared reference now, so a value set after construction is seen.
		activity.completeStickerDownload(downloadId.element)
	}
}
