package com.dorderio.app.model

import java.util.Locale

/**
 * Kinds of design elements: those of the design editor's page ("template" elements), those of the
 * sticker editor, and the editor's own items (pages, video parts, a multiple selection). key is
 * the name that the editor's JSON and the design restrictions use.
 */
enum class ElementType(val template: Boolean, val isFontEditable: Boolean = false, val isInterchangeable: Boolean = false) {
    text(true, isFontEditable = true),
    textInsideSticker(true, isFontEditable = true),
    image(true, isInterchangeable = true),
    background(true, isInterchangeable = true),
    logo(true, isInterchangeable = true),
    icon(true, isInterchangeable = true),
    sticker(true, isInterchangeable = true),
    shape(true, isInterchangeable = true),
    video(true),
    audio(true),
    group(true),
    page(false),
    videoPart(false),
    multiSelect(false),
    textSticker(false, isFontEditable = true),
    imageSticker(false, isInterchangeable = true),
    elementSticker(false, isInterchangeable = true),
    svgSticker(false, isInterchangeable = true),
    unknown(false);

    val key: String get() = name.lowercase(Locale.US)

    /** Elements whose editor opens when they are selected: text and the replaceable kinds. */
    val isEditable: Boolean get() = isFontEditable || isInterchangeable

    companion object {
        /**
         * The type with this key, in any letter case; unknown for any other.
         */
        @JvmStatic
        fun fromKey(key: String?) = values().find { it.key == key?.lowercase(Locale.US) } ?: unknown
    }
}
