/*
 * Handles the result of fetching a sticker image. It acts only if this download is still pending
 * for this media. A decoded bitmap goes to the background bitmap step. If there is no bitmap and
 * no cache file, an SVG sticker falls back to loading as SVG, and any other type shows an error
 * and ends the download. If a cache file exists, the fetch is retried from it.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import com.dorderio.app.model.Media
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.doAsyncLogged
import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext

internal class AddOrReplaceStickerFetched(
	private val downloadId: Ref.ObjectRef<String>,
	private val media: Media,
	private val cache: File?,
	private val type: DrawableSticker.Type,
	private val stickerToReplace: DrawableSticker?,
	private val file: File?,
	private val modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?,
	private val recordReplace: Boolean,
	private val originallyBackgroundRemoved: Boolean
) : (StickerViewEditorActivity, Bitmap?) -> Unit {

	override fun invoke(activity: StickerViewEditorActivity, bitmap: Bitmap?) {
		// A stale or superseded download id fails this check, so the callback does nothing.
		if (activity.pendingDownloads[downloadId.element] == media) {
			when {
				bitmap != null ->
					activity.doAsyncLogged(AddOrReplaceStickerBitmapAsync(cache, media, bitmap, stickerToReplace, recordReplace, type, modify, originallyBackgroundRemoved, downloadId))
				// There is no bitmap and no usable cache file on disk, so there is nothing to
				// decode locally.
				cache == null || !cache.exists() -> {
					when (type) {
						DrawableSticker.Type.SVG -> {
							activity.loadSvgSticker(media, type, downloadId.element, stickerToReplace, file, modify)
						}
						else -> {
							// The user is told the request failed, and the download is still
							// completed so it does not stay pending.
							toastCantProcessRequest(activity)
							activity.completeStickerDownload(downloadId.element)
						}
					}
				}
				else ->
					activity.fetchBitmapSticker(
						media,
						type,
						true,
						stickerToReplace
					)
			}
		}
	}
}
