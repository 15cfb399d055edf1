/*
 * Matches the editor element whose id equals the given sticker's tag, using Kotlin equality.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.widget.stickerView.Sticker

private class StickerDeletedMatcher(val sticker: Sticker) : Function1<EditorElement, Boolean> {
    override fun invoke(editorElement: EditorElement) = editorElement.id == sticker.tag
}
