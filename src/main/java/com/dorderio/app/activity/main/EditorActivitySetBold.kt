/*
 * Copies the font variant's bold flag onto an element's text settings; elements without text
 * settings are skipped.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.EditorElement
import app.model.FontVariant

private class EditorActivitySetBold(val fs: FontVariant) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        it.textSettings?.bold = fs.isBold
    }
}
