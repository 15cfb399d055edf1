/*
 * Applies a picked fill colour to each selected element and then refreshes the action cell. For
 * each element it sends a JSON update to the web view, stores the hex on the model, then either
 * posts an update event or reloads the element's layer. The JSON shape depends on the element
 * type. Types not listed change only in the model.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.invitations.R
import app.display.ResourceHelper
import app.model.ElementActionItem
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.ElementType
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.updateElement

internal class ElementFillColorHandler(
    private val elements: List<com.dorderio.app.model.EditorElement>,
    private val item: ElementActionItem,
    private val reloadCell: () -> Unit,
    private val activity: DesignEditorActivity
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        val hex = ResourceHelper.toHexString(p1)
        var color = hex

        // A colour of 0 is sent to the web view as none, while the model still stores the hex of
        // 0.
        if (p1 == 0)
            color = "none"

        elements.forEach {
            when (it.type) {
                ElementType.background -> {
                    // The background is addressed by name, not by its element id
                    (activity.findCachedView(R.id.webView) as WebView?)?.updateElement("background", "{'color': '${color}'}")
                }

                ElementType.shape -> {
                    (activity.findCachedView(R.id.webView) as WebView?)?.updateElement(it.id,"{'fill': {'color': '${color}'}}")
                }

                ElementType.text -> {
                    (activity.findCachedView(R.id.webView) as WebView?)?.updateElement(it.id, "{'color': '${color}'}")
                }

                // Sticker text is updated through its parent, keyed by its inner element key, and
                // falls back to its own id when there is no parent id.
                ElementType.textInsideSticker -> {
                    (activity.findCachedView(R.id.webView) as WebView?)?.updateElement(it.parentId ?: it.id, """{'texts' : {${it.innerElementKey} : {'color': '${color}'}}}""")
                }

                else -> Unit
            }

            it.fillColor = hex

            // Text-colour actions and backgrounds notify listeners through the event, and every
            // other case reloads the layer instead.
            if (item.type == ElementActionType.TextColor || it.type == ElementType.background)
                Event("cmdEditorElementUpdated", it).post(0L)
            else
                activity.reloadLayer(it.id)
        }

        // The item's own element gets the hex unless it is the list's last element, which the loop
        // has already updated.
        if (item.editorElement != elements.last())
            item.editorElement.fillColor = hex

        reloadCell()
    }
}
