/*
 * Applies a downloaded sticker to the editor. It either turns the sticker being replaced back into
 * an editor element, adds a new sticker to the view, or shows an error toast when neither exists.
 * Every branch then completes the download by its id.
 */
package com.dorderio.app.activity.main

import com.dorderio.invitations.R
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.app.widget.stickerView.StickerView
import kotlin.jvm.internal.Ref

internal class AddOrReplaceStickerCallback(
    private val stickerToReplace: DrawableSticker?,
    private val recordReplace: Boolean,
    private val sticker: DrawableSticker?,
    private val downloadId: Ref.ObjectRef<String>
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        if (stickerToReplace != null) {
            activity.findViewById<StickerView>(R.id.stickerView).invalidate()
            if (recordReplace)
                activity.removeSticker(stickerToReplace)
            // Runs whether or not recordReplace is set; only the removal depends on that flag.
            activity.addElement(activity.toEditorElement(stickerToReplace))
        } else if (sticker != null) {
            activity.findViewById<StickerView>(R.id.stickerView).addSticker(sticker)
        } else
            activity.toastCantProcessRequest()

        activity.completeStickerDownload(downloadId.element)
    }
}
