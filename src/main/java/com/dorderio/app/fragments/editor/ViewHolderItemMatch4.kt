/*
 * Matches elements by id against the captured item; it makes the same test as
 * ViewHolderItemMatch2.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda

internal class ViewHolderItemMatch4(private val item: EditorElement) : Lambda<Boolean>(1), (EditorElement) -> Boolean {
    override fun invoke(it: EditorElement) = it.id == item.id
}
