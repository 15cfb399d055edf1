/*
 * A predicate that accepts only ScreenFragment instances; null and any other value give false.
 */
package com.dorderio.core.util

import com.dorderio.core.fragment.ScreenFragment

object ScreenFragmentFilter : (Any?) -> Boolean {
    override fun invoke(fragment: Any?) = fragment is ScreenFragment
}
