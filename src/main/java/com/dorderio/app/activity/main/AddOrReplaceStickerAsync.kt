/*
 * Background step for SVG stickers. It parses the SVG text and writes it to the given file if
 * parsing succeeds. If the download is still current for this media, it builds a new sticker or
 * resets the one being replaced. It then posts one of two UI-thread callbacks, chosen by the
 * result of modify.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.utilities.parseSvg
import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.pixplicity.sharp.Sharp
import app.display.pictureDrawable
import com.dorderio.app.utilities.SvgString
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * @param file Where the SVG is saved if it parses.
 * */
internal class AddOrReplaceStickerAsync(
	private val svgString: String,
	private val downloadId: Ref.ObjectRef<String>,
	private val media: Media,
	private val stickerToReplace: DrawableSticker?,
	private val recordReplace: Boolean,
	private val type: DrawableSticker.Type,
	private val modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?,
	private val file: File?
) : (AnkoAsyncContext<StickerViewEditorActivity>) -> Unit {

	override fun invoke(ctx: AnkoAsyncContext<StickerViewEditorActivity>): Unit = ctx.run {
		Sharp.TAG

		// A parse failure leaves both svg and drawable null, so nothing is written and a null
		// sticker is passed on.
		val svg = SvgString(svgString).parseSvg()
		val drawable = svg?.pictureDrawable()

		// Save the file only for SVG that parsed
		if (svg != null) {
			// The !! means file must be non-null whenever the SVG parses; the raw UTF-8 text is
			// copied, not a re-serialized form.
			ByteArrayInputStream(svgString.toByteArray(Charsets.UTF_8)).use { input ->
				FileOutputStream(file!!).use { output ->
					input.copyTo(output)
				}
			}
		}

		// Continues only if the activity is still alive and its pending entry for this download id
		// still maps to this media. Otherwise the result is dropped silently.
		if (weakRef.get()?.pendingDownloads?.get(downloadId.element) == media) {
			val sticker: DrawableSticker? = if (drawable == null) null else when {
				stickerToReplace != null -> {
					if (recordReplace)
						weakRef.get()?.setElementBeingEdited(stickerToReplace)

					// The existing sticker object is reused in place, so views holding it see the
					// new drawable after an invalidate.
					stickerToReplace.reset(drawable, media, type)
					stickerToReplace
				}
				else -> DrawableSticker(drawable, media, type)
			}

			// A true from modify chooses the "modified" UI callback; a null modify or a false
			// result takes the plain path.
			if (sticker != null && modify?.invoke(sticker, ctx) == true)
				uiThread(AddOrReplaceStickerSvgModifiedUi(recordReplace, stickerToReplace, downloadId))
			else
				uiThread(AddOrReplaceStickerSvgUi(stickerToReplace, recordReplace, sticker, downloadId))
		}
	}
}
