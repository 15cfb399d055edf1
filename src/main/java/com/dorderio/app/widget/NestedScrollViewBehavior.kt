package com.dorderio.app.widget

import android.view.View
import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.google.android.material.appbar.AppBarLayout

/**
 * App bar behavior of the editor's pull-out picker. Nested scrolling moves the picker only while
 * the keyboard is not holding it at an offset.
 */
class NestedScrollViewBehavior(private val listener: PullOutPickerListener) : AppBarLayout.Behavior() {

    interface PullOutPickerListener {
        val hasKeyboardOffset: Boolean
    }

    override fun onStartNestedScroll(
        parent: CoordinatorLayout,
        child: AppBarLayout,
        directTargetChild: View,
        target: View,
        nestedScrollAxes: Int,
        type: Int
    ): Boolean = !listener.hasKeyboardOffset && super.onStartNestedScroll(parent, child, directTargetChild, target, nestedScrollAxes, type)
}
