/*
 * Passes the id of a double-clicked element to onElementSelected; null callback parameters pass
 * null instead.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class DesignElementDoubleClickListener(private val activity: DesignEditorActivity) :
    Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(callbackParameters: JSONObject?, array: JSONArray?, text: String?) {
        activity.onElementSelected(callbackParameters?.getString("id"))
    }
}
