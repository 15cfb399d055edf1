/*
 * Runs once a layout box has a new id. It points the marketplace item's replacement id at the new
 * id and moves any background-removal entry from the old id to the new one.
 */
package com.dorderio.app.activity.main

import app.core.AppLogger
import com.dorderio.app.model.MarketplaceItem
import org.json.JSONArray
import org.json.JSONObject

internal class LayoutBoxConvertedListener(
    private val oldId: String,
    private val licenseable: MarketplaceItem,
    private val activity: DesignEditorActivity
) : (JSONObject?, JSONArray, String) -> Unit {
    override fun invoke(json: JSONObject?, shapes: JSONArray, text: String) {
        val oldId = this.oldId
        // json must be non-null and hold an id, or this throws; shapes and text are not read.
        val newId: String = json!!.getString("id")
        AppLogger.logInfo("Updating willReplaceSvgId from $oldId to $newId")
        licenseable.willReplaceSvgId = newId
        // Update the background removals map
        val backgroundRemovals = activity.backgroundRemovals
        activity.backgroundRemovals[oldId]?.let {
            backgroundRemovals[newId] = it
            activity.backgroundRemovals.remove(oldId)
        }
    }
}
