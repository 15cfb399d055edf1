/*
 * Passes the selection array to onElementsFromJson with the flag true, unlike the
 * selection-changed handler; a null array does nothing.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class DesignSelectionListener(private val activity: DesignEditorActivity) :
    Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(callbackParameters: JSONObject?, array: JSONArray?, text: String?) {
        array?.let { activity.onElementsFromJson(true, it) }
    }
}
