/*
 * Predicate that is true for an element whose id equals the given group id string.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda

internal class GroupIdMatch(private val groupId: String) : Lambda<Boolean>(1), (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement) = it.id == groupId
}
