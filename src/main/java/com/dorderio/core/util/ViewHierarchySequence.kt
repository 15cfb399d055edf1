package com.dorderio.core.util

import android.view.View
import android.view.ViewGroup

/** The views of a hierarchy, the root first and then its descendants, depth first. */
class ViewHierarchySequence(private val root: View) : Sequence<View> {
    override fun iterator(): Iterator<View> = sequence {
        val stack = ArrayDeque<View>()
        stack.addLast(root)
        while (stack.isNotEmpty()) {
            val view = stack.removeLast()
            yield(view)
            if (view is ViewGroup)
                for (i in view.childCount - 1 downTo 0)
                    stack.addLast(view.getChildAt(i))
        }
    }.iterator()
}
