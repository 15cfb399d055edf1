/*
 * When the editor reports a resize, sends the zoom/fit pair to the activity's web view, if one is
 * found, so the design fits the new size again.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.invitations.R
import kotlin.jvm.internal.Lambda
import org.json.JSONArray
import org.json.JSONObject
import app.util.callEditorPair

internal class EditorResizedListener(private val activity: DesignEditorActivity) :
    Lambda<Unit>(3), Function3<JSONObject?, JSONArray?, String?, Unit> {
    override fun invoke(callbackParameters: JSONObject?, array: JSONArray?, text: String?) {
        activity.findViewById<WebView>(R.id.webView)?.callEditorPair("zoom", "fit")
    }
}
