/*
 * Predicate matching elements whose id equals the captured group element's id, read at each call.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda

internal class ViewHolderGroupMatch(private val group: EditorElement) : Lambda<Boolean>(1), (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement) = it.id == group.id
}
