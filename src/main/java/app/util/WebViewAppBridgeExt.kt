package app.util

import android.annotation.SuppressLint
import android.graphics.Color
import android.webkit.WebView

// The editor's AppBridge calls on a WebView, see BridgeUtils. Error callbacks receive the
// Throwable, result callbacks the JSON text the script returned.

fun WebView.callDesign(what: String) = BridgeUtils.callDesign(this, what)

fun WebView.callDesignPair(what: String, data: String) = BridgeUtils.callDesign(this, what, data)

fun WebView.callEditor(what: String) = BridgeUtils.callEditor(this, what)

fun WebView.callEditorPair(what: String, data: String) = BridgeUtils.callEditor(this, what, data)

/** Calls [what] with [data] and [json], a JavaScript expression passed as it is. */
fun WebView.callEditorWithJson(what: String, data: String, json: String) = BridgeUtils.callEditor(this, what, data, json)

fun WebView.evaluateJs(js: String) = BridgeUtils.evaluateJs(this, js)

fun WebView.setDesignParam(id: String, json: String) = BridgeUtils.setDesign(this, id, json)

@Suppress("UNCHECKED_CAST")
fun WebView.getDesignParam(designId: String, failureCallback: (Throwable) -> Unit, callback: (String) -> Unit) =
    BridgeUtils.getDesign(this, designId, failureCallback as (Any?) -> Unit, callback as (Any?) -> Unit)

@Suppress("UNCHECKED_CAST")
fun WebView.getEditorParams(arg: String, tag: String, onComplete: (Throwable) -> Unit, onResult: (String) -> Unit) =
    BridgeUtils.getEditorParams(this, arg, tag, onComplete as (Any?) -> Unit, onResult as (Any?) -> Unit)

/** Creates an element of [type] from [json] and hands its id to [callback]. */
@Suppress("UNCHECKED_CAST")
fun WebView.createDesign(type: String, json: String, onError: (Throwable) -> Unit, callback: (String) -> Unit) =
    BridgeUtils.createDesign(this, type, json, onError as (Any?) -> Unit, callback as (Any?) -> Unit)

fun WebView.createDesignWithCallbacks(type: String, json: String, onError: (Throwable) -> Unit, callback: (String) -> Unit) =
    createDesign(type, json, onError, callback)

/** Lets [webView] run the pages' scripts and keep their storage, over [backgroundColor]. */
@SuppressLint("SetJavaScriptEnabled")
fun setupWebView(webView: WebView, backgroundColor: Int = Color.TRANSPARENT) {
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = true
        allowFileAccess = true
        loadWithOverviewMode = true
        useWideViewPort = true
    }
    webView.setBackgroundColor(backgroundColor)
}
