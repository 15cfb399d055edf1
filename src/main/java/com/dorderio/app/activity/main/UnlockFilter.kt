/*
 * Predicate matching only element action items whose type is Unlock, for use as a filter.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem
import com.dorderio.app.model.ElementActionType

internal object UnlockFilter : (ElementActionItem) -> Boolean {
    override fun invoke(it: ElementActionItem) =
        it.type == ElementActionType.Unlock
}
