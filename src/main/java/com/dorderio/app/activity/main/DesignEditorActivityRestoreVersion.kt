/*
 * Restore button handler that bumps the owner's version counter, sends the cached SVG to the
 * editor WebView's history restore call, and stores the new counter under the page's version key.
 */
package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.webkit.WebView
import com.dorderio.app.utilities.getPrefs
import com.dorderio.invitations.R
import app.core.AppLogger
import app.display.putInt2
import app.model.Page
import app.util.BridgeUtils
import org.json.JSONObject

internal class DesignEditorActivityRestoreVersion(
    private val version: Int,
    private val owner: DesignEditorActivity,
    private val webActivity: DesignEditorActivity,
    private val svg: String,
    private val page: Page
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        AppLogger.logInfo("Restoring version $version")
        // The counter is incremented first, so the stored value is the new number; for example, a
        // counter of 3 becomes 4, and 4 is saved.
        owner.currentVersion++
        val webView = webActivity.findViewById<WebView>(R.id.webView)
        // JSONObject.quote wraps the SVG as a JSON string literal, escaping quotes and newlines,
        // so it travels as one quoted argument.
        BridgeUtils.callEditor(webView, "history", "restore", JSONObject.quote(svg))
        putInt2(getPrefs(), "prefsKeyLatestVersionStoredForId_${page.id}", owner.currentVersion)
    }
}
