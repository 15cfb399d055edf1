/*
 * Finishes adding library text by applying the held-back spacing and color to the new element,
 * selecting it in the web view and opening its layers panel.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import app.util.callEditorPair
import app.util.setDesignParam
import com.dorderio.invitations.R
import org.json.JSONObject

internal class AddLibraryTextSuccessHandler(
    private val joSpacing: JSONObject,
    private val color: String?,
    private val activity: DesignEditorActivity
) : (String) -> Unit {
    override fun invoke(data: String) {
        val joParams = JSONObject().put("spacing", joSpacing).put("color", color)
        // Any double quotes around the returned id are trimmed off before it is used.
        val id = data.trim('"')
        val webView = activity.findCachedViewById(R.id.webView) as WebView?
        if (webView != null)
            webView.setDesignParam(id, joParams.toString())
        // Both lookups use the same view id, and either step is skipped when the view is absent.
        val selectWebView = activity.findCachedViewById(R.id.webView) as WebView?
        if (selectWebView != null)
            selectWebView.callEditorPair("select", id)
        activity.openAddLayers(id)
    }
}
