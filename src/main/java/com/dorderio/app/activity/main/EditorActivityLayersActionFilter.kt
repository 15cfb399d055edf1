/*
 * Predicate that keeps only action items of type Layers, used to choose which items refresh.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import app.model.ElementActionItem

internal object EditorActivityLayersActionFilter : (ElementActionItem) -> Boolean {
    override fun invoke(it: ElementActionItem) = it.type == ElementActionType.Layers
}
