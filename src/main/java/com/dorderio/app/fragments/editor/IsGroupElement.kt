/*
 * Stateless predicate, held as one shared object, that accepts only elements whose type is group.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import kotlin.jvm.internal.Lambda

internal object IsGroupElement : Lambda<Boolean>(1), (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement) = it.type == ElementType.group
}
