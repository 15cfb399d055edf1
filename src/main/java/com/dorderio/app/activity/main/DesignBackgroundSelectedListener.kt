/*
 * Selects the background by passing the callback's "id" to onElementSelected, or "background" when
 * the parameters object itself is null.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class DesignBackgroundSelectedListener(private val activity: DesignEditorActivity) :
    Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(callbackParameters: JSONObject?, array: JSONArray?, text: String?) {
        activity.onElementSelected(callbackParameters?.getString("id") ?: "background")
    }
}
