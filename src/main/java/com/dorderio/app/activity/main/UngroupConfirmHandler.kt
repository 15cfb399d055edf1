/*
 * On dialog confirmation, explodes the design in the web view and deselects everything. It then
 * announces the chosen action for the first element with the caller id and reloads that element's
 * layer. After one second it requests the layer list again.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.webkit.WebView
import com.dorderio.invitations.R
import com.dorderio.app.model.EditorElement
import app.model.ElementActionItem
import com.dorderio.app.model.Event
import app.util.callDesign
import app.util.callEditor
import com.dorderio.core.base.runAfterDelay

internal class UngroupConfirmHandler(
    private val activity: DesignEditorActivity,
    private val item: ElementActionItem,
    private val elements: List<EditorElement>,
    private val callerId: Int
) : (DialogInterface) -> Unit {
    override fun invoke(p1: DialogInterface) {
        (activity.findCachedView(R.id.webView) as WebView?)?.callDesign("explode")
        (activity.findCachedView(R.id.webView) as WebView?)?.callEditor("deselect_all")

        // elements must not be empty, because first() throws on an empty list.
        Event("cmdElementActionSelected", number = callerId, data = item.type, extra = elements.first()).post(0L)

        activity.reloadLayer(elements.first().id)
        runAfterDelay(1000, DesignEditorActivityRequestLayersAction.requestLayersAction)
    }
}
