/*
 * Hands the selection-changed array to onElementsFromJson with the flag false; a null array is
 * ignored and nothing happens.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class DesignSelectionChangedListener(private val activity: DesignEditorActivity) :
    Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(callbackParameters: JSONObject?, array: JSONArray?, text: String?) {
        array?.let { activity.onElementsFromJson(false, it) }
    }
}
