/*
 * Predicate that passes a layout only once it is measured and the editor height given at
 * construction is above zero.
 */
package com.dorderio.app.activity.main

import androidx.coordinatorlayout.widget.CoordinatorLayout
import com.dorderio.core.util.isMeasured

private class EditorActivityPullOutLayoutFilter(private val editorHeight: Int) : (CoordinatorLayout) -> Boolean {
    override fun invoke(it: CoordinatorLayout) = it.isMeasured() && editorHeight > 0
}
