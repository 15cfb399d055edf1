/*
 * Matches parts equal to the given item by equals; with a null item no non-null part matches.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.VideoPart

private class SameItemPredicate(
    private val currentItem: VideoPart?
) : (VideoPart) -> Boolean {
    override fun invoke(part: VideoPart): Boolean {
        return part == currentItem
    }
}
