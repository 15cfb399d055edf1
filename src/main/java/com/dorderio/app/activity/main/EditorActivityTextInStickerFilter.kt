/*
 * Predicate that keeps only editor elements whose type is textInsideSticker.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType

private object EditorActivityTextInStickerFilter : (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement) = it.type == ElementType.textInsideSticker
}
