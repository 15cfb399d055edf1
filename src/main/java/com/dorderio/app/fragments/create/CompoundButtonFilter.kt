/*
 * A predicate that is true only for CompoundButton instances; null gives false.
 */
package com.dorderio.app.fragments.create

import android.widget.CompoundButton

object CompoundButtonFilter : (Any?) -> Boolean {
    override fun invoke(p1: Any?) = p1 is CompoundButton
}
