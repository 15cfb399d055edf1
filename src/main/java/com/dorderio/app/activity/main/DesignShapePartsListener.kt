/*
 * Forwards the shape parts array from an editor callback as a cmdProcessShapes event; the response
 * and callback string are ignored, and a null array posts nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.app.model.Event
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal object DesignShapePartsListener : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        if (parts != null)
            Event("cmdProcessShapes", parts).post(0L)
    }
}
