/*
 * Loads page history from the callback parameters, which must be non-null because !! throws
 * otherwise, then posts cmdRequestLayers delayed by 300L.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class PageHistoryListener(private val activity: DesignEditorActivity) :
    Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(callbackParameters: JSONObject?, array: JSONArray?, text: String?) {
        activity.loadHistory(callbackParameters!!, false)
        Event("cmdRequestLayers").post(300L)
    }
}
