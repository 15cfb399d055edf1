/*
 * Callback taking an integer size and a tick flag. It writes the size into each element's
 * textSettings.lineSpacing and posts a cmdEditorElementUpdated event for each, then sends the size
 * to the web view under spacing.letter, but only when tick is true or no panel fragment is open.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import app.model.ElementActionItem
import kotlin.collections.last
import com.dorderio.invitations.R
import app.util.setDesignParam

internal class ElementLetterSpacingHandler(
  private val elements: List<EditorElement>,
  private val activity: DesignEditorActivity,
  private val item: ElementActionItem
) : (Int, Boolean) -> Unit {
  override fun invoke(size: Int, tick: Boolean) {
    for (element in elements) {
      element.textSettings?.lineSpacing = size.toFloat()

      Event("cmdEditorElementUpdated", data = element, flag = tick).post(0L)
    }

    // Without a tick while a panel is open, only the model and the events change.
    if (tick || activity.panelFragment == null) {
      for (element in elements) {
        (activity.findCachedView(R.id.webView) as WebView?)?.setDesignParam(
          element.id,
          "{'spacing': {'letter': $size } }"
        )

        // After the last element, the item's element copies that value, or 0 when the source
        // textSettings is null.
        if (element == elements.last() && item.editorElement != element) {
          item.editorElement.textSettings?.lineSpacing = element.textSettings?.lineSpacing ?: 0f
        }
      }
    }
  }
}
