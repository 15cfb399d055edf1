/*
 * Handles a tap on the tool menu target: with no panel fragment open, a click or outer-circle
 * click toggles the tool menu.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.TapTargetAction

private class EditorActivityToggleToolMenuAction(val editorActivity: EditorActivity) : (TapTargetAction) -> Unit {
    override fun invoke(it: TapTargetAction) {
        if (editorActivity.panelFragment == null &&
            (it == TapTargetAction.CLICK || it == TapTargetAction.OUTER_CIRCLE_CLICK)) {
            // Closing a visible menu first shows the empty state and clears the selection.
            if (editorActivity.toolMenuVisible) {
                editorActivity.showEmptyState()
                editorActivity.clearSelection()
            }

            editorActivity.toggleToolMenu()
        }
    }
}
