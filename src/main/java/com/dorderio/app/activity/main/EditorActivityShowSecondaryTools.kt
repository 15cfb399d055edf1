/*
 * Sets the app bar's height to the given view's current height, then reapplies system UI
 * visibility on the editor activity.
 */
package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.utilities.applySystemUiVisibility
import com.dorderio.core.util.setLayoutHeight

private class EditorActivityShowSecondaryTools(val editorActivity: EditorActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        editorActivity.appBarLayout?.setLayoutHeight(it.height)
        editorActivity.applySystemUiVisibility()
    }
}
