/*
 * Predicate that accepts only DrawableSticker instances; null and any other type give false.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.widget.stickerView.DrawableSticker

object DrawableStickerFilter : (Any?) -> Boolean {
    override fun invoke(item: Any?) = item is DrawableSticker
}
