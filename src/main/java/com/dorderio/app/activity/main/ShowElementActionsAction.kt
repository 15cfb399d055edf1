/*
 * A one-argument action that, when invoked with an activity, stores the captured element actions
 * as that activity's cached items.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem
import kotlin.jvm.internal.Lambda

internal class ShowElementActionsAction(private val elementActions: List<ElementActionItem>) :
    Lambda<Unit>(1), (DesignEditorActivity) -> Unit {
    override fun invoke(activity: DesignEditorActivity) {
        activity.setCachedItems(elementActions)
    }
}
