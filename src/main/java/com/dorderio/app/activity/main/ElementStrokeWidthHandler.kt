/*
 * Sets a stroke width on each selected element and posts an update event that carries the Boolean
 * flag. The web view and layers are updated only when the flag is true or no panel fragment is
 * open.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.invitations.R
import app.model.ElementActionItem
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.updateElement

internal class ElementStrokeWidthHandler(
    private val elements: List<com.dorderio.app.model.EditorElement>,
    private val activity: DesignEditorActivity,
    private val item: ElementActionItem
) : (Int, Boolean) -> Unit {
    override fun invoke(p1: Int, p2: Boolean) {
        elements.forEach {
            it.strokeWidth = p1.toFloat()
            Event("cmdEditorElementUpdated", data = it, flag = p2).post(0L)
        }

        if (p2 || activity.panelFragment == null) {
            elements.forEach {

                (activity.findCachedView(R.id.webView) as WebView?)?.updateElement(
                    it.id,
                    """{'stroke': {'width': $p1 } }"""
                )
                activity.reloadLayer(it.id)

                // After the last element, the item's element copies that width unless it is the
                // same element.
                if (it == elements.last() && item.editorElement != it)
                    item.editorElement.strokeWidth = it.strokeWidth
            }
        }
    }
}
