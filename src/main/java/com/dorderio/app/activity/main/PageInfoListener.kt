/*
 * Applies the page JSON from the editor's response to the activity; a null response throws at the
 * !! instead of being skipped.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class PageInfoListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        activity.run { response!!.applyPageJson() }
    }
}
