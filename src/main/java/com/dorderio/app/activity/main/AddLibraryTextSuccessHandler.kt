package com.dorderio.app.activity.main

import android.webkit.WebView
import app.util.BridgeUtils
import com.dorderio.invitations.R
import org.json.JSONObject

internal class AddLibraryTextSuccessHandler(
    private val joSpacing: JSONObject,
    private val color: String?,
    private val activity: DesignEditorActivity
) : (String) -> Unit {
    override fun invoke(data: String) {
        val joParams = JSONObject().put("spacing", joSpacing).put("color", color)
        // The bridge returns the id in JSON quotes, so "\"abc\"" becomes abc.
        val id = data.trim('"')
        // Spacing and color are applied only after the element exists. Each bridge call is skipped
        // when the web view is missing.
        val webView = activity.findCachedViewById(R.id.webView) as WebView?
        if (webView != null)
            BridgeUtils.setDesignParam(webView, id, joParams.toString())
        val selectWebView = activity.findCachedViewById(R.id.webView) as WebView?
        if (selectWebView != null)
            BridgeUtils.callEditorPair(selectWebView, "select", id)
        // Add-layers opens even if both web view lookups failed.
        activity.openAddLayers(id)
    }
}
