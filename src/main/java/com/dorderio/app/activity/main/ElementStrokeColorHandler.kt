/*
 * Applies a picked stroke colour to each selected element and then refreshes the action cell.
 * Shapes take the colour through a selection-wide update. Other elements have each vector stroke
 * recoloured and sent in one shapes object keyed by stroke id. Each element then stores the hex
 * and has its layer reloaded, and 0 is sent as none.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.invitations.R
import app.display.ResourceHelper
import app.model.ElementActionItem
import com.dorderio.app.model.ElementType
import com.dorderio.app.utilities.updateElement
import com.dorderio.app.utilities.updateSelection
import org.json.JSONObject

internal class ElementStrokeColorHandler(
    private val elements: List<com.dorderio.app.model.EditorElement>,
    private val item: ElementActionItem,
    private val reloadCell: () -> Unit,
    private val activity: DesignEditorActivity
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        val hex = ResourceHelper.toHexString(p1)
        var color = hex

        if (p1 == 0)
            color = "none"

        elements.forEach {
            when (it.type) {
                // This update targets the current selection, not it.id, so it is sent once for
                // each shape element in the list.
                ElementType.shape -> {
                    (activity.findCachedView(R.id.webView) as WebView?)?.updateSelection(
                        """{'stroke': {'color': '${color}'}}"""
                    )
                }
                else -> {
                    // Colour every vector stroke of the element and send them in one update
                    val shapesObject = JSONObject().apply {
                        // Strokes keep the none text when the colour is 0, whereas the element's
                        // strokeColor gets the hex below.
                        it.vectorStrokes?.forEach { shape ->
                            shape.strokeColor = color
                            put(shape.id, JSONObject().apply {
                                put("stroke", JSONObject().apply {
                                    put("color", color)
                                })
                            })
                        }
                    }
                    (activity.findCachedView(R.id.webView) as WebView?)?.updateElement(
                        it.id,
                        JSONObject().apply {
                            // With no vector strokes the shapes object is empty but is still sent.
                            put("shapes", shapesObject)
                        }.toString()
                    )
                }
            }

            it.strokeColor = hex
            activity.reloadLayer(it.id)
        }

        // Unless it is the last element, the item's element has each stroke set to the hex, while
        // its own strokeColor is left unchanged.
        if (item.editorElement != elements.last()) {
            item.editorElement.vectorStrokes?.forEach {
                it.strokeColor = hex
            }
        }

        reloadCell()
    }
}
