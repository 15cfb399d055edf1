/*
 * Predicate accepting element action items whose type is Bold, Italic or Underline, and rejecting
 * every other type.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem
import com.dorderio.app.model.ElementActionType

internal object BoldItalicUnderlineFilter : (ElementActionItem) -> Boolean {
    override fun invoke(it: ElementActionItem) =
        it.type == ElementActionType.Bold ||
        it.type == ElementActionType.Italic ||
        it.type == ElementActionType.Underline
}
