/*
 * Runs off the UI thread after an image source change. It updates the matching element's url and
 * thumbnail, then recomputes the element actions. The actions are shown on the UI thread only when
 * background removal availability differs. The activity is held weakly and re-read before each
 * step, so the work stops once it is gone.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.ElementActionType
import com.dorderio.app.utilities.replaceImageFolder
import com.dorderio.core.util.optStringOrNull
import app.core.AppLogger
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

internal class ImageSourceChangedAsync(
  private val joParams: JSONObject?
) : Function1<AnkoAsyncContext<DesignEditorActivity>, Unit> {
  override fun invoke(context: AnkoAsyncContext<DesignEditorActivity>) {
    context.weakRef.get()?.let { activity ->
      activity.elements?.let { elements ->
        val id = joParams?.optStringOrNull("id")
        val url = joParams?.optJSONObject("source")?.optStringOrNull("url")

        // A missing url skips the element update but still recomputes the actions.
        if (url != null) {
          elements.firstOrNull { it.id == id }?.let { element ->
            element.url = url

            if (AppLogger.startsWithHttp(url))
              element.thumbUrl = url.replaceImageFolder("/thumb/")

            // This return exits invoke entirely if the activity was released in the meantime.
            element.updateApplicableActions(context.weakRef.get() ?: return)
          }
        }

        context.weakRef.get()?.let { editor ->
          // Only refresh the actions when the availability of background removal changed
          var sameRemoveBackground = false

          val newActions = editor.getActionItems(elements = elements)

          if (newActions != null) {
            // If the activity has no current items, sameRemoveBackground stays false and the new
            // actions are shown.
            context.weakRef.get()?.let { recycler ->
              recycler.items?.let { actions ->
                sameRemoveBackground = actions.any { it.type == ElementActionType.RemoveBackground } ==
                    newActions.any { it.type == ElementActionType.RemoveBackground }
              }
            }

            if (!sameRemoveBackground)
              context.uiThread { it?.showElementActions(newActions) }
          }
        }
      }
    }
  }
}
