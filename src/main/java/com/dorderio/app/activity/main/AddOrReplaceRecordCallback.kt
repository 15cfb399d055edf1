/*
 * Finishes a sticker download on the activity, first removing the replaced sticker when
 * replacement is recorded and a sticker was given.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker
import kotlin.jvm.internal.Ref

internal class AddOrReplaceRecordCallback(
    private val recordReplace: Boolean,
    private val stickerToReplace: DrawableSticker?,
    private val downloadId: Ref.ObjectRef<String>
) : (StickerViewEditorActivity) -> Unit {
    override fun invoke(activity: StickerViewEditorActivity) {
        if (recordReplace && stickerToReplace != null)
            activity.removeSticker(stickerToReplace)

        // Reads the id from the shared reference when invoked, not when built.
        activity.completeStickerDownload(downloadId.element)
    }
}
