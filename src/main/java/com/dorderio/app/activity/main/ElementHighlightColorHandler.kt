/*
 * Sets the highlight colour of selected text elements in the web view, sending none for a colour
 * of 0. It posts an update event for every selected element, whatever its type.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.invitations.R
import app.display.ResourceHelper
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.updateElement

internal class ElementHighlightColorHandler(
    private val elements: List<com.dorderio.app.model.EditorElement>,
    private val activity: DesignEditorActivity
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        var color = ResourceHelper.toHexString(p1)

        if (p1 == 0)
            color = "none"

        elements.forEach {
            when (it.type) {
                // Only text elements get a highlight, and other types are just announced.
                ElementType.text -> {
                    (activity.findCachedView(R.id.webView) as WebView?)?.updateElement(it.id, "{'highlight': {'color': '${color}'} }")
                }

                else -> Unit
            }

            Event("cmdEditorElementUpdated", it).post(0L)
        }
    }
}
