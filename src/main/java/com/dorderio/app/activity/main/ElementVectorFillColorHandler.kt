/*
 * Recolours the fill of one vector shape, chosen by the action item's index, in each selected
 * element, then refreshes the action cell. Elements with no shape at that index are skipped
 * entirely.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.invitations.R
import app.display.ResourceHelper
import app.model.ElementActionItem
import com.dorderio.app.utilities.updateElement

internal class ElementVectorFillColorHandler(
    private val elements: List<com.dorderio.app.model.EditorElement>,
    private val item: ElementActionItem,
    private val reloadCell: () -> Unit,
    private val activity: DesignEditorActivity
) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        val hex = ResourceHelper.toHexString(p1)
        var color = hex

        // A colour of 0 goes to the web view as none, while the shape model keeps the hex.
        if (p1 == 0)
            color = "none"

        elements.forEach {
            val vectorShape = it.vectorShapes?.getOrNull(item.index)
            if (vectorShape != null) {
                (activity.findCachedView(R.id.webView) as WebView?)?.updateElement(
                    it.id,
                    "{'shapes': {'${vectorShape.id}': {'fill' : {'color': " + "'${color}'}}}}"
                )
                vectorShape.fillColor = hex
                activity.reloadLayer(it.id)
            }
        }

        // The item's own element is updated at the same index unless it is the list's last
        // element.
        if (item.editorElement != elements.last())
            item.editorElement.vectorShapes?.getOrNull(item.index)?.fillColor = hex

        reloadCell()
    }
}
