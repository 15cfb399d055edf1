/*
 * UI step that redraws the sticker view and then reports the download id as complete.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.widget.stickerView.StickerView
import kotlin.jvm.internal.Ref

internal class AddOrReplaceStickerInvalidateUi(
	private val downloadId: Ref.ObjectRef<String>
) : (StickerViewEditorActivity) -> Unit {

	override fun invoke(activity: StickerViewEditorActivity) {
		(activity.findCachedViewById(R.id.stickerView) as StickerView).invalidate()
		activity.completeStickerDownload(downloadId.element)
	}
}
