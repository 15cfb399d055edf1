/*
 * Writes the size into each element's textSettings.letterSpacing and posts cmdEditorElementUpdated
 * for each. It then sends the size to the web view under spacing.word and refreshes the editor.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import app.model.ElementActionItem
import kotlin.collections.last
import com.dorderio.invitations.R
import app.util.setDesignParam

internal class ElementWordSpacingHandler(
  private val elements: List<EditorElement>,
  private val activity: DesignEditorActivity,
  private val item: ElementActionItem
) : (Int, Boolean) -> Unit {
  override fun invoke(size: Int, tick: Boolean) {
    for (element in elements) {
      element.textSettings?.letterSpacing = size.toFloat()

      Event("cmdEditorElementUpdated", data = element, flag = tick).post(0L)
    }

    // Unlike the sibling handlers, this push does not depend on tick or on the panel, so it runs
    // on every call.
    for (element in elements) {
      (activity.findCachedView(R.id.webView) as WebView?)?.setDesignParam(
        element.id,
        "{'spacing': {'word': $size } }"
      )

      // The item's element takes the last element's value, or 0 when that element's textSettings
      // is null.
      if (element == elements.last() && item.editorElement != element) {
        item.editorElement.textSettings?.letterSpacing = element.textSettings?.letterSpacing ?: 0f
      }
    }

    activity.refreshEditor(true)
  }
}
