/*
 * Drag callback that always refuses, so the app bar cannot be moved by dragging.
 */
package com.dorderio.app.activity.main

import com.google.android.material.appbar.AppBarLayout

class NonDraggableAppBarCallback : AppBarLayout.Behavior.DragCallback() {
    override fun canDrag(appBarLayout: AppBarLayout) = false
}
