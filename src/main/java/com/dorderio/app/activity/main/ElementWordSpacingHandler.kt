package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import items.ElementItem
import kotlin.collections.b_2
import app.dialogs.ViewIds
import webviews.setDesignParam

internal class ElementWordSpacingHandler(
  private val elements: List<EditorElement>,
  private val activity: DesignEditorActivity,
  private val item: ElementItem
) : (Int, Boolean) -> Unit {
  /**
   * The value is stored as letterSpacing and sent to the web view as word spacing.
   */
  override fun invoke(size: Int, tick: Boolean) {
    for (element in elements) {
      element.textSettings?.letterSpacing = size.toFloat()

      Event("cmdEditorElementUpdated", editorElement = element, ticked = tick).post2(0L)
    }

    // Unlike the other spacing handlers, this updates the web view on every change, tick or not.
    for (element in elements) {
      (activity.findCachedView(ViewIds.webView) as WebView?)?.setDesignParam(
        element.id,
        "{'spacing': {'word': $size } }"
      )

      if (element == b_2.c1(elements) && item.editorElement != element) {
        item.editorElement.textSettings?.letterSpacing = element.textSettings?.letterSpacing ?: 0f
      }
    }

    // Each change ends with a full editor refresh.
    activity.refreshEditor(true)
  }
}
