/*
 * Editor-element callback that always scrolls the layers list to the element but posts the
 * reload-layer event only conditionally.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.app.model.LayerType
import kotlin.jvm.internal.Lambda

internal class LayersScrollAndReloadOnAllTabAction(private val layers: Layers) : Lambda<Unit>(1), Function1<EditorElement, Unit> {
  override fun invoke(element: EditorElement) {
    layers.scrollTo(with(layers) { items.indexOf(element) })
    // The reload is skipped on any tab other than ALL, and for element types whose title flag is
    // set.
    if (layers.layerType == LayerType.ALL && !element.type.title)
      Event("cmdReloadLayer", element.id, consume = true).post(0L)
  }
}
