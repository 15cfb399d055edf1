/*
 * Multiplies a shared float holder by each visited element's opacity; starting from 1, opacities
 * 0.5 and 0.5 leave 0.25.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class MultipliedOpacityProduct(private val ref: Ref.FloatRef) : Lambda<Unit>(1), (EditorElement) -> Unit {
    override fun invoke(element: EditorElement) {
        ref.element *= element.opacity
    }
}
