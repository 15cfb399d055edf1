/*
 * Runs an OAuth2 sign-in in a WebView for the network named by the fragment argument, optionally
 * starting at that network's logout page. shouldOverrideUrl checks the state token on the redirect
 * and stores the authorization code, and onPageLoaded posts that code as an event and closes once
 * the redirect page loads. A logout page leads to reloading the sign-in URL and clearing history
 * on the following page load. Popups get their own WebView added to the fragment's view and
 * removed on close or on the next page load.
 */
package app.ui2

import android.os.Bundle
import android.os.Message
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.core.fragment.WebScreenFragment
import com.dorderio.core.util.showFragmentToast
import com.dorderio.core.util.toLowerCaseName
import com.dorderio.invitations.R
import app.core.AppLogger
import app.core.FragmentUtils
import app.dialogs.ServerUrls
import app.display.getDefaultPreferences
import app.display.getString
import app.display.removePreference

class OAuthFragment : WebScreenFragment() {
    override val screen get() = Screen.OAUTH2

    /**
     * Once the logout flag is cleared in onPageLoaded, this same getter yields the authorization
     * URL, which is why loadUrl(this.url) there lands on sign-in.
     */
    override val url get() = if (arguments?.getBoolean("argLogOutFlow") == true && network.logoutUrl.isNotEmpty()) network.logoutUrl else network.getAuthorizationUrl(
            redirectUrl)
    override val isBackNavigationBlocked get() = authorized

    lateinit var network: App
        private set

    /**
     * Written by shouldOverrideUrl when the redirect carries a code, read by onPageLoaded to
     * decide that authorization succeeded.
     */
    private var authCode: String? = null
    /**
     * Set while leaving a logout page so the next loaded page wipes the back history, removing the
     * logout pages from it.
     */
    private var clearHistoryPending = false
    var authorized = false
    private var popupWebView: WebView? = null

    override fun onPageLoaded(url: String) {
        // Clean up popups
        popupWebView?.let { pw ->
            (view as? ViewGroup)?.removeView(pw)
            popupWebView = null
        }

        // Both conditions are needed: a redirect without a stored code does not count as
        // authorized.
        if (url.startsWith(redirectUrl) && authCode != null) {
            authorized = true
            Event("cmdOAuth2Authorized", authCode!!, FragmentUtils.getRequestCode(this), null, network).post(100)
            close()
        } else if (url == network.logoutUrl || url.contains("logout") || (url.removeSuffix("/").count { it == '/' } == 2)) {
            // Check for any form of logout URL (exact match, contains "logout", or root domain)
            if (arguments?.getBoolean("argLogOutFlow") == true) {
                webView.stopLoading()
                clearHistoryPending = true
                arguments?.putBoolean("argLogOutFlow", false)
                if (network == App.INSTAGRAM) {
                    getDefaultPreferences().removePreference("prefsKeyInstagramSignedIn")
                }
                loadUrl(this.url) // go to the sign in page
            }
        } else if (clearHistoryPending) {
            clearHistoryPending = false
            webView.clearHistory()
        }
    }

    override fun shouldOverrideUrl(url: String): Boolean {
        if (url.startsWith(redirectUrl)) {
            AppLogger.logInfo("Authorize: Redirect to $redirectUrl")

            val uri = AppLogger.parseUri(url)
            val returnedState = uri.getQueryParameter("state")
            val stateToken = network.stateToken

            // Returning true stops the WebView loading the redirect, and no code is stored.
            if (returnedState != stateToken) {
                AppLogger.logError(Exception("Authorize: State token was tampered with (${returnedState} != ${stateToken})"))
                showFragmentToast(R.string.terrible_failure.getString() + "\n" + R.string.please_try_again_soon.getString())
                return true
            }

            authCode = uri.getQueryParameter("code")

            // No code means the provider reported an error or the user declined; either way the
            // screen closes.
            if (authCode == null) {
                val error = uri.getQueryParameter("error")

                if (error != null)
                    AppLogger.logWarning("Authorize: Error during authorization - $error")
                else
                    AppLogger.logInfo("Authorize: User declined authorization")

                close()
                return true
            }

            AppLogger.logInfo("Authorize: Authorization code received")

            // Other networks return false so the redirect loads and onPageLoaded can finish
            // authorization.
            if (network == App.INSTAGRAM)
                return true // we don't want to load the Instagram website
        }

        return false
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)
        // Needed for onCreateWindow to be called for pages that open new windows.
        webView.settings.setSupportMultipleWindows(true)

        // Set up a WebChromeClient to handle popup windows
        webView.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                // Create a new WebView to handle the popup and configure it appropriately
                popupWebView = WebView(view.context)
                AppLogger.configureWebView(popupWebView!!)

                (this@OAuthFragment.view as? ViewGroup)?.addView(popupWebView)
                (resultMsg.obj as WebView.WebViewTransport).webView = popupWebView
                resultMsg.sendToTarget()

                // Keep navigation of the popup inside the popup itself
                popupWebView?.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        view.loadUrl(request.url.toString())
                        return true
                    }

                    override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                        url?.let { view.loadUrl(it) }
                        return true
                    }
                }
                return true
            }

            // Removes the closed popup from the layout when the fragment still has a view.
            override fun onCloseWindow(window: WebView) = view?.let { v -> (v as? ViewGroup)?.removeView(window) } ?: Unit

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                AppLogger.logWarning("WebView Console: ${consoleMessage.message()} -- ${consoleMessage.lineNumber()} : ${consoleMessage.sourceId()}")
                return true
            }
        }
    }

    /**
     * Reads the lateinit network, so it must not be used before onCreate has set it.
     */
    val redirectUrl
        get() = when (network) {
            App.INSTAGRAM -> ServerUrls.baseUrl + "load/api/auth/instagram"
            else -> ServerUrls.baseUrl + "schedulepost/${network.toLowerCaseName()}"
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Throws if the app argument is missing or does not name an App constant.
        network = App.valueOf(FragmentUtils.getAppArgument(this)!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()

        // Closes on return whenever authorization already succeeded, so the screen is not left
        // open after it.
        if (authorized)
            close()
    }
}
