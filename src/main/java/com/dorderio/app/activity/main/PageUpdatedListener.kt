/*
 * Applies the updated page JSON, throwing if the response is null, then posts cmdRequestLayers
 * with a delay of 300L so layers are requested after the page has been applied.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class PageUpdatedListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        activity.run { response!!.applyPageJson() }
        Event("cmdRequestLayers").post(300L)
    }
}
