/*
 * Predicate that is true for elements whose id equals the captured item's id, using structural
 * equality.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda

internal class ViewHolderItemMatch2(private val item: EditorElement) : Lambda<Boolean>(1), (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement) = it.id == item.id
}
