/*
 * Background step for bitmap stickers. It first points the media at a local cache file if one is
 * given and records the bitmap size. It then either resets the sticker being replaced or builds a
 * new one. Depending on that choice and on modify's result, it posts one of four UI-thread
 * callbacks.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.widget.stickerView.DrawableSticker
import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class AddOrReplaceStickerBitmapAsync(
	private val cache: File?,
	private val media: Media,
	private val bitmap: Bitmap,
	private val stickerToReplace: DrawableSticker?,
	private val recordReplace: Boolean,
	private val type: DrawableSticker.Type,
	private val modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?,
	private val originallyBackgroundRemoved: Boolean,
	private val downloadId: Ref.ObjectRef<String>
) : (AnkoAsyncContext<StickerViewEditorActivity>) -> Unit {

	override fun invoke(ctx: AnkoAsyncContext<StickerViewEditorActivity>): Unit = ctx.run {
		// With a cache file, the media becomes a local URL whose url and fileUrl are that path,
		// and its old thumbnail URL is cleared.
		cache?.let {
			media.type = Media.typeLocalUrl
			media.url = it.path
			media.fileUrl = it.path
			media.thumbUrl = null
		}

		// The size is taken from the decoded bitmap, e.g. a 400×300 bitmap gives Size(400, 300).
		media.size = Size(bitmap.width, bitmap.height)

		val existingSticker = stickerToReplace
		if (existingSticker != null) {
			// Read before reset so the update callback can tell whether reset changed the type.
			val originalType = existingSticker.type

			if (recordReplace)
				weakRef.get()?.setElementBeingEdited(existingSticker)

			// If the activity is gone, the block returns here, so no UI callback runs and the
			// download is never reported complete.
			existingSticker.reset(BitmapDrawable(weakRef.get()?.resources ?: return@run, bitmap), media, type)

			if (modify?.invoke(existingSticker, ctx) == true)
				uiThread(AddOrReplaceStickerBitmapReplaceUi(recordReplace, existingSticker, downloadId))
			else
				uiThread(AddOrReplaceStickerBitmapUpdateUi(originalType, existingSticker, originallyBackgroundRemoved, media, recordReplace, downloadId))
		} else {
			val drawable = BitmapDrawable(weakRef.get()?.resources ?: return@run, bitmap)
			val sticker = DrawableSticker(drawable, media, type)

			// For a new sticker, a true from modify means it is not added; the fail callback only
			// completes the download.
			if (modify?.invoke(sticker, ctx) == true)
				uiThread(AddOrReplaceStickerBitmapFailUi(downloadId))
			else
				uiThread(AddOrReplaceStickerBitmapAddUi(sticker, downloadId))
		}
	}
}
