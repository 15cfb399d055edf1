/*
 * One-shot event callback that, once vector content exists, shows the empty state and then tells
 * the editor web view to select the new element by its id; the event payload is ignored.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import app.util.callEditorPair
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject
import com.dorderio.invitations.R

internal class DesignEditorActivityPlaceVectorOrImageSelectCallback(
    private val activity: DesignEditorActivity,
    private val id: String
) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, params: JSONArray?, requestData: String?) {
        activity.showEmptyState()

        activity.findViewById<WebView>(R.id.webView)?.run {
            callEditorPair("select", this@DesignEditorActivityPlaceVectorOrImageSelectCallback.id)
        }
    }
}
