/*
 * Handles OK on the SVG dialog by choosing how the media becomes a sticker: accepted terms add it
 * as SVG, otherwise a PNG from pngUrl or one derived from its svg URL is used.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.cancellableAsync
import kotlin.jvm.internal.Ref

internal class SvgStickerConfirmationOk(val acceptedSvgTerms: Ref.BooleanRef, val media: Media, val pngUrl: String?, val activity: StickerViewEditorActivity) : Function1<DialogInterface, Unit> {
    override fun invoke(it: DialogInterface) {
        val svg = media.svgString

        // Accepted with inline SVG markup: the PNG URL becomes the thumbnail and the sticker is
        // added or replaced.
        if (acceptedSvgTerms.element && svg != null) {
            media.thumbUrl = pngUrl

            activity.addOrReplaceSvgSticker(
                svg,
                media
            )
        } else if (acceptedSvgTerms.element) {
            activity.addSvgSticker(media)
        } else if (pngUrl != null) {
            // Declined with a PNG available: inline SVG is dropped, and only free media also get
            // their main url switched.
            media.svgString = null

            if (!media.paid)
                media.url = pngUrl

            media.thumbUrl = pngUrl

            activity.addStickerFromMedia(media, DrawableSticker.Type.ELEMENT)
        } else {
            val url = media.url

            // Case-insensitive, so "star.SVG" matches; the extension is rewritten, e.g.
            // "icons/star.svg" becomes "icons/star.png", and SvgToPngTask runs cancellably.
            if (url != null && url.endsWith("svg", true)) {
                media.url = media.url!!.replaceAfterLast('.', "png")
                media.thumbUrl = media.url

                activity.cancellableAsync(SvgToPngTask(media, activity))
            } else
                activity.addStickerFromMedia(media, DrawableSticker.Type.ELEMENT)
        }
    }
}
