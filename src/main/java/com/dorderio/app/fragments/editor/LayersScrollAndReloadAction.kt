/*
 * Editor-element callback that scrolls the layers list to the element's index in items, then posts
 * a reload-layer event keyed by its id.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda

internal class LayersScrollAndReloadAction(private val layers: Layers) : Lambda<Unit>(1), Function1<EditorElement, Unit> {
  override fun invoke(element: EditorElement) {
    layers.scrollTo(with(layers) { items.indexOf(element) })
    Event("cmdReloadLayer", element.id, consume = true).post(0L)
  }
}
