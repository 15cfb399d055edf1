package com.dorderio.core.util

import android.view.View

object LayoutHelpers {
    @JvmStatic fun setBottomSpace(view: View, px: Int) = view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, px)
}

/**
 * Lets the scrolling content below this app bar overlap it by [height] px (the ScrollingViewBehavior
 * overlayTop of its sibling views in the CoordinatorLayout), e.g. to leave room for a floating
 * anchor.
 */
fun com.google.android.material.appbar.AppBarLayout.setOverlayHeight(height: Int) {
    val parent = parent as? androidx.coordinatorlayout.widget.CoordinatorLayout ?: return
    for (i in 0 until parent.childCount) {
        val child = parent.getChildAt(i)
        val behavior = (child.layoutParams as? androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams)?.behavior
            as? com.google.android.material.appbar.AppBarLayout.ScrollingViewBehavior ?: continue
        if (behavior.overlayTop != height) {
            behavior.overlayTop = height
            child.requestLayout()
        }
    }
}
