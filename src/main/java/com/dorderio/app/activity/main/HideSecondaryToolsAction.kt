/*
 * Removes the view from its parent when that parent is a ViewGroup, then clears the activity's
 * text watchers.
 */
package com.dorderio.app.activity.main

import android.view.View
import android.view.ViewGroup

internal class HideSecondaryToolsAction(private val view: View, private val activity: EditorActivity) : () -> Unit {
    override fun invoke() {
        (view.parent as? ViewGroup)?.removeView(view)
        activity.textWatchers.clear()
    }
}
