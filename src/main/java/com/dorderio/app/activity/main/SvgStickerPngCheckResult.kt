/*
 * UI-thread result of checking whether an SVG sticker's media URL is reachable as a PNG. If it is,
 * the media is added as an ELEMENT sticker; otherwise an error-colored snackbar explains that no
 * PNG was found.
 */
package com.dorderio.app.activity.main

import app.display.ResourceHelper
import com.dorderio.app.model.Media
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.invitations.R

internal class SvgStickerPngCheckResult(val pngExists: Boolean, val media: Media, val owner: StickerViewEditorActivity) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        if (pngExists)
            activity.addOrReplaceSticker(media, DrawableSticker.Type.ELEMENT)
        else
            activity.showSnackbar(R.string.sorry_we_couldnt_find_a_png_version_of_this_sticker, color = ResourceHelper.getColorResource(owner, R.color.error))
    }
}
