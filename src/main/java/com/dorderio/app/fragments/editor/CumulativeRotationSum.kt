/*
 * Adds the rotation of every element it is invoked with into a shared float holder, e.g. 0 plus 30
 * and 15 gives 45.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class CumulativeRotationSum(private val ref: Ref.FloatRef) : Lambda<Unit>(1), (EditorElement) -> Unit {
    override fun invoke(element: EditorElement) {
        ref.element += element.rotation
    }
}
