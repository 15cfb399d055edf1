/*
 * Handles an autosave callback by calling onPageSaved without updating the version, unlike
 * PageSavedListener, which passes true.
 */
package com.dorderio.app.activity.main

import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class PageAutosavedListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        activity.onPageSaved(updateVersion = false)
    }
}
