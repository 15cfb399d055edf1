/*
 * Loads the given screen into the editor's pull-out picker. It then posts the
 * cmdToggleNestedScrollingLock event with its flag set, passing 200L to post.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import com.dorderio.core.fragment.ScreenFragment

private class EditorActivityShowFontPickerScreen(val screen: ScreenFragment) : (EditorActivity) -> Unit {
    override fun invoke(it: EditorActivity) {
        it.loadAndShowInPulloutPicker(screen)
        Event("cmdToggleNestedScrollingLock", flag = true).post(200L)
    }
}
