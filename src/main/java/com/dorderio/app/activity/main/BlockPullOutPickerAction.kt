/*
 * Hides the editor's pull-out picker unless its state is marked locked.
 */
package com.dorderio.app.activity.main

internal class BlockPullOutPickerAction(private val activity: EditorActivity) : () -> Unit {
    override fun invoke() {
        if (!activity.pullOutState.locked)
            activity.hidePullOutPicker()
    }
}
