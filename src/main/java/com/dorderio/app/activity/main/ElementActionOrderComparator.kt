/*
 * Sorts element action items by their type's enum ordinal; items sharing a type compare as equal.
 */
package com.dorderio.app.activity.main

import app.model.ElementActionItem
import java.util.Comparator

class ElementActionOrderComparator : Comparator<ElementActionItem> {
    override fun compare(o1: ElementActionItem, o2: ElementActionItem) =
        compareValues(o1.type.ordinal, o2.type.ordinal)
}
