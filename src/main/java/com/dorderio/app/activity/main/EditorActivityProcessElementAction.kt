/*
 * Re-resolves icon, title and color for a tapped action item. When the item has a parent, the
 * parent and every child are refreshed instead. Then the parent is removed from the activity's
 * popups and the row at position is redrawn.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem

private class EditorActivityProcessElementAction(val parentItem: ElementActionItem?, val item: ElementActionItem, val activity: EditorActivity, val position: Int) : () -> Unit {
    override fun invoke() {
        (parentItem ?: item).let { parent ->
            parent.icon = parent.resolveIcon()
            parent.title = parent.resolveTitle()
            parent.color = parent.resolveColor(activity)
        }

        parentItem?.children?.forEach {
            it.icon = it.resolveIcon()
            it.title = it.resolveTitle()
            it.color = it.resolveColor(activity)
        }

        // Only a nested item removes anything from actionPopups; a top-level item leaves it
        // untouched.
        parentItem?.let { activity.actionPopups.remove(it) }
        activity.refreshItem(position)
    }
}
