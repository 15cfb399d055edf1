/*
 * Predicate accepting element action items whose type is Group or Layers; all other types are
 * rejected.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem
import com.dorderio.app.model.ElementActionType

internal object GroupOrLayersFilter : (ElementActionItem) -> Boolean {
    override fun invoke(it: ElementActionItem) =
        it.type == ElementActionType.Group ||
        it.type == ElementActionType.Layers
}
