/*
 * Posts a cmdShowColors event carrying the colours as data and the extracted colours as extra,
 * without delay; the web view argument is unused.
 */
package com.dorderio.app.activity.main

import android.webkit.WebView
import com.dorderio.app.model.Event

internal class ShowColorsCommand(private val colors: List<Int>, private val extractedColors: List<Int>)
    : Function1<WebView, Unit> {
    override fun invoke(webView: WebView) {
        Event("cmdShowColors", data = colors, extra = extractedColors).post(0L)
    }
}
