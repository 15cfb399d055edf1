/*
 * Predicate matching only element action items whose type is Group, for use as a filter.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem
import com.dorderio.app.model.ElementActionType

internal object GroupFilter2 : (ElementActionItem) -> Boolean {
    override fun invoke(it: ElementActionItem) =
        it.type == ElementActionType.Group
}
