/*
 * Completes a sticker download without adding anything; used when modify returns true for a new
 * bitmap sticker.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Ref

internal class AddOrReplaceStickerBitmapFailUi(
	private val downloadId: Ref.ObjectRef<String>
) : (StickerViewEditorActivity) -> Unit {

	override fun invoke(activity: StickerViewEditorActivity) {
		activity.completeStickerDownload(downloadId.element)
	}
}
