/*
 * Copies a font variant's bold and italic flags onto an element's text settings; elements without
 * text settings stay unchanged.
 */
package com.dorderio.app.activity.main

import app.model.FontVariant
import com.dorderio.app.model.EditorElement

internal class ApplyFontVariantToElement(private val fs: FontVariant) : (EditorElement) -> Unit {
    override fun invoke(it: EditorElement) {
        it.textSettings?.bold = fs.isBold
        it.textSettings?.italic = fs.isItalic
    }
}
