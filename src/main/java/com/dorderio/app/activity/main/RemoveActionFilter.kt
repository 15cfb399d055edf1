/*
 * True when an action's type is in the given list; an empty list matches no action.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import app.model.ElementActionItem

private class RemoveActionFilter(val removeActionTypes: List<ElementActionType>) : Function1<ElementActionItem, Boolean> {
    override fun invoke(it: ElementActionItem) = it.type in removeActionTypes
}
