/*
 * Orders element action items by the declaration order of their type enum constants.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem
import java.util.Comparator

class ElementActionComparator : Comparator<ElementActionItem> {
    override fun compare(o1: ElementActionItem, o2: ElementActionItem) =
        compareValues(o1.type.ordinal, o2.type.ordinal)
}
