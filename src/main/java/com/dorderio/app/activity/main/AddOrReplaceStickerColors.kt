/*
 * Copies the editor element's fillColor, strokeColor and strokeWidth onto the sticker's svgString,
 * svgColor and svgOpacity fields, for use with an Anko async context.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.widget.stickerView.DrawableSticker
import org.jetbrains.anko.AnkoAsyncContext

private class AddOrReplaceStickerColors(private val element: EditorElement) : Function2<DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>, Boolean> {
    override fun invoke(sticker: DrawableSticker, asyncContext: AnkoAsyncContext<StickerViewEditorActivity>): Boolean {
        sticker.svgString = element.fillColor
        sticker.svgColor = element.strokeColor
        sticker.svgOpacity = element.strokeWidth
        // Always reports false to the caller, whatever was copied.
        return false
    }
}
