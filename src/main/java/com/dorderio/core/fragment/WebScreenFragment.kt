/*
 * Shows a URL in a WebView and handles its progress indicator, load errors, link handling and back
 * navigation. onCreateView wires up the view, the client and an optional JavaScript bridge, then
 * loads the url property. WebPageClient reports back through updateProgress, onPageLoaded and the
 * subclass's shouldOverrideUrl. Pause and resume are passed on to the WebView.
 */
package com.dorderio.core.fragment

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.annotation.Keep
import androidx.core.widget.NestedScrollView
import app.util.setupWebView
import app.core.urlFromArguments
import app.display.dpToPxInt
import app.display.getFragmentColor
import app.display.getPrimaryIconColor
import app.display.resourceString
import app.display.toHexString
import com.dorderio.invitations.R

abstract class WebScreenFragment : ScreenFragment() {

    /**
     * Exposed to page scripts as "ScrollView" only when the layout has a scroll view around the
     * WebView.
     */
    inner class ScrollViewInterface {

        /**
         * Runs through webView.post because bridge methods are called off the UI thread; the
         * trailing let makes the method return Unit.
         */
        @JavascriptInterface
        @Keep
        fun scrollTo(offsetDp: Int) = webView.post {
            // The target is the summed height of the views above the WebView plus the offset in
            // pixels; a 200 px header and 10 dp at density 2 give 220.
            val newY = listOf<View>(*(requireView().findViewById<NestedScrollView>(R.id.sv).getChildAt(0) as ViewGroup).run {
                Array(childCount) {
                    getChildAt(it)
                }
            }).takeWhile {
                it != webView
            }.fold(0) { sum, child ->
                sum + child.height
            } + offsetDp.dpToPxInt

            requireView().findViewById<NestedScrollView>(R.id.sv).scrollTo(0, newY)
        }.let { }
    }

    inner class WebPageClient : WebViewClient() {
        /**
         * Set after the first finished page, so later errors no longer replace the content with
         * the error page.
         */
        var pageLoaded = false

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)

            updateProgress(8)
            onPageLoaded(url)
            pageLoaded = true
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)

            updateProgress(8)

            // Only a main-frame failure before any page has finished is shown, as a centred
            // message in the icon colour loaded as inline HTML.
            if (!pageLoaded && request.isForMainFrame) {
                var str = ""
                str += "<br/>"
                str += "<br/>"
                str += "<br/>"
                str += "<br/>"
                str += "<p>"
                str += "<center>"
                str += "<font color='" + with(activity) {
                    if (this != null) getPrimaryIconColor(this) else this@WebScreenFragment.getFragmentColor(R.attr.iconActive)
                }.toHexString() + "'>"
                str += resourceString(R.string.terrible_failure)
                str += "</font>"
                str += "</center>"
                str += "</p>"

                webView.loadData(str, "text/html", "utf-8")
                webView.scrollTo(0, 0)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            var redirectToHttps = false

            val url = request.url
            if (url != null) {
                val strUrl = request.url!!.toString()
                // From Android 9 on, http links are loaded over https instead
                if (Build.VERSION.SDK_INT >= 28 && strUrl.startsWith("http://", true)) {
                    // The https load replaces the request, and returning true cancels the original
                    // http load.
                    loadUrl(strUrl.replace("http://", "https://", true))
                    redirectToHttps = true
                }

                // Otherwise the subclass decides, and true stops the WebView from loading the URL
                // itself.
                if (!redirectToHttps && shouldOverrideUrl(request.url.toString()))
                    return true
            }

            return redirectToHttps
        }
    }

    lateinit var webView: WebView

    private var progressPending = false

    open val url: String?
        get() = urlFromArguments(this)

    fun loadUrl(url: String) {
        if (TextUtils.isEmpty(url)) return

        webView.loadUrl(url)
    }

    override val layoutResId get() = R.layout.fragment_webview

    /**
     * Back steps through the WebView history unless isBackNavigationBlocked, then falls back to
     * the screen's default handling.
     */
    override fun handleBack() = if (webView.canGoBack() && !isBackNavigationBlocked) {
        webView.goBack()
        true
    } else super.handleBack()

    override fun onCreateView(savedInstanceState: Bundle?) {
        webView = view?.findViewById<View>(R.id.wv) as WebView

        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        if (view?.findViewById<NestedScrollView>(R.id.sv) != null)
            webView.addJavascriptInterface(ScrollViewInterface(), "ScrollView")

        setupWebView(webView, -1)

        webView.webViewClient = WebPageClient()

        // 0 is View.VISIBLE, so the progress view appears only if loading outlasts the delay.
        updateProgress(0)

        url?.let(::loadUrl)
    }

    // Showing the progress view is delayed so that quick loads don't flash it
    override fun updateProgress(visibility: Int) {
        val progressView = view?.findViewById<View>(R.id.progressMain) ?: return

        // A show request waits 500 ms, and a hide in the meantime clears progressPending, so a
        // page finishing after 300 ms never shows the indicator.
        if (visibility == 0) {
            if (!progressPending && progressView.visibility != View.VISIBLE) {
                progressPending = true

                progressView.postDelayed({
                    if (progressPending)
                        super.updateProgress(visibility)
                }, 500)
            }
        } else {
            progressPending = false

            super.updateProgress(visibility)
        }
    }

    open val isBackNavigationBlocked: Boolean
        get() = false

    abstract fun shouldOverrideUrl(url: String): Boolean

    open fun onPageLoaded(url: String) { }

    override fun onPause() {
        // The WebView is paused and resumed only while the fragment is not marked destroyed.
        if (!wasDestroyed)
            webView.onPause()

        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        if (!wasDestroyed)
            webView.onResume()
    }

    override fun getMenuResId() = 0

}
