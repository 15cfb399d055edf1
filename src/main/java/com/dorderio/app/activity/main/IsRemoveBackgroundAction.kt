/*
 * Stateless predicate that is true only for action items of the RemoveBackground type.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import app.model.ElementActionItem

internal object IsRemoveBackgroundAction : Function1<ElementActionItem, Boolean> {
    override fun invoke(it: ElementActionItem) = it.type == ElementActionType.RemoveBackground
}
