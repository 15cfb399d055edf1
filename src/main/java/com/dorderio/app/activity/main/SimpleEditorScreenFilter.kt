/*
 * Shared predicate that matches screen fragments whose screen is the simple editor, for use when
 * filtering fragments.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.Screen
import com.dorderio.core.fragment.ScreenFragment

private class SimpleEditorScreenFilter : (ScreenFragment) -> Boolean {
    companion object {
        val instance = SimpleEditorScreenFilter()
    }

    override fun invoke(p1: ScreenFragment): Boolean {
        return p1.screen == Screen.SIMPLE_EDITOR
    }
}
