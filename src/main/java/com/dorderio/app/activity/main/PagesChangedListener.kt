/*
 * Reacts to a page-change result by keeping pages on the next fetch and renumbering them, then
 * schedules PagesChangedSavePage through runWhenIdle if no save is running; the response arguments
 * are ignored.
 */
package com.dorderio.app.activity.main

import org.json.JSONArray
import org.json.JSONObject

class PagesChangedListener(private val owner: DesignEditorActivity) : ((JSONObject?, JSONArray?, String?) -> Unit) {
    override fun invoke(pageChangesResponse: JSONObject?, pageChangesResponses: JSONArray?, errorDescription: String?) {
            owner.keepPagesOnFetch = true
            owner.updatePageNumbers()
            if (owner.isSaving.not()) owner.runWhenIdle(action = PagesChangedSavePage(owner))
        }
}
