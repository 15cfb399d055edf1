/*
 * Handles a finished save by calling onPageSaved with updateVersion true, the counterpart of
 * PageAutosavedListener's false.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class PageSavedListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        activity.onPageSaved(updateVersion = true)
    }
}
