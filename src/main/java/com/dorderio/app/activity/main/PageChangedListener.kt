/*
 * On a page change, runs the pending onPageChangedJs script once if the background has changed,
 * then saves and refetches the page. In every other case it just force-fetches the current page.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.core.base.runAfterDelay
import com.dorderio.invitations.R
import app.util.evaluateJs
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject

internal class PageChangedListener(private val activity: DesignEditorActivity) : Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(response: JSONObject?, parts: JSONArray?, callback: String?) {
        with(activity) {
            if (backgroundChanged && onPageChangedJs != null) {
                (findCachedViewById(R.id.webView) as WebView?)?.run { evaluateJs(onPageChangedJs!!) }
                // The script and its intent extra are both cleared, so the script runs only once.
                intent.removeExtra("argOnPageChangedJsStringToRun")
                onPageChangedJs = null
                elementsChanged = true

                // With history unlocked, the page is saved with applyingVersion set and the
                // refetch waits for runAfterDelay's default delay; with history locked, the
                // refetch happens immediately and no save is made.
                if (!historyLocked) {
                    applyingVersion = true
                    savePage(true)
                    runAfterDelay(action = ForceFetchCurrentPage(this))
                } else {
                    fetchCurrentPage(force = true)
                }
            } else {
                fetchCurrentPage(force = true)
            }
        }
    }
}
