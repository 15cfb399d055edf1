/*
 * Restores the given selection in the parts list after a drag; a null position is passed through
 * as is.
 */
package com.dorderio.app.fragments.editor

private class DragAndDropClearViewAction(
    private val parts: VideoParts,
    private val selectPosition: Int?
) : () -> Unit {
    override fun invoke() {
        parts.setSelectedPosition(selectPosition)
    }
}
