/*
 * Reloads the layer named by the callback's "id", but only while a panel fragment is shown; a null
 * parameter object or a null id does nothing.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.jsonStringOrNull
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class DesignElementUpdatedListener(private val activity: DesignEditorActivity) :
    Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(callbackParameters: JSONObject?, array: JSONArray?, text: String?) {
        if (activity.panelFragment != null)
            callbackParameters?.jsonStringOrNull("id")?.let { e -> activity.reloadLayer(e) }
    }
}
