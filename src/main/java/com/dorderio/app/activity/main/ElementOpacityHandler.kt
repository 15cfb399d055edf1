/*
 * Converts a 0–100 progress value to an opacity, stores it on every element and posts a
 * cmdOpacityChanged event for each. When tick is true or no panel fragment is open, it pushes the
 * opacity to the web view and reloads the cell once.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import app.model.ElementActionItem
import kotlin.collections.last
import com.dorderio.invitations.R
import app.util.setDesignParam

internal class ElementOpacityHandler(
  private val elements: List<EditorElement>,
  private val activity: DesignEditorActivity,
  private val item: ElementActionItem,
  private val reloadCell: () -> Unit
) : (Int, Boolean) -> Unit {
  override fun invoke(progress: Int, tick: Boolean) {
    // For example, progress 75 gives 0.75.
    val opacity = progress / 100f

    for (element in elements) {
      element.opacity = opacity

      Event("cmdOpacityChanged", data = element, flag = tick).post(0L)
    }

    if (tick || activity.panelFragment == null) {
      for (element in elements) {
        when (element.type) {
          // A background element goes under the fixed "background" key as image_opacity instead of
          // under its own id.
          ElementType.background -> {
            (activity.findCachedView(R.id.webView) as WebView?)?.setDesignParam(
              "background",
              "{'image_opacity': $opacity}"
            )
          }
          else -> {
            (activity.findCachedView(R.id.webView) as WebView?)?.setDesignParam(
              element.id,
              "{'opacity': $opacity}"
            )
          }
        }

        if (element == elements.last()) {
          if (item.editorElement != element) {
            // The list is non-empty at this point, so the non-null assertion holds, and the item
            // takes the highest opacity among the elements.
            item.editorElement.opacity = elements.map { it.opacity }.maxOrNull()!!
          }

          // Runs once, after the last element has been pushed.
          reloadCell()
        }
      }
    }
  }
}
