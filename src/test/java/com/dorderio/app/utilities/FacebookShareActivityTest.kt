package com.dorderio.app.utilities

import android.Manifest
import android.webkit.WebView
import app.callbacks2.ShareYourLoveDialog
import app.display.getDefaultPreferences
import app.reflection.JavaHelpers
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.facebook.FacebookActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The Facebook share: the app's page shared on Facebook from the "share your love" offer, which then counts the share. */
@RunWith(AppTestRunner::class)
class FacebookShareActivityTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun sharesTheAppsPageOnFacebookAndCountsTheShare() {
        backend.signIn()
        // The app may use the network, as installed (the Facebook SDK checks it).
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        // The offer as a locked PDF download shows it (CreditPdfDownloader).
        home.showFragment(DialogScreen.SHARE_YOUR_LOVE.create().also { JavaHelpers.setArguments(it, kotlin.Pair("argReason", "Download PDF")) }, true)
        val offer = waitFor("the offer") { allFragments(home).filterIsInstance<ShareYourLoveDialog>().firstOrNull { it.isResumed } }
        offer.requireDialog().findViewById<android.view.View>(R.id.bFacebookShare).performClick()
        val share = waitFor("the share screen") { shadowOf(home).nextStartedActivityForResult }
        val controller = Robolectric.buildActivity(FacebookShareActivity::class.java, share.intent).setup()

        // The SDK's share dialog: Facebook's web page (no Facebook app here), which the test plays: the post is made.
        val dialog = waitFor("Facebook's share dialog") { shadowOf(controller.get()).nextStartedActivityForResult }
        val facebook = Robolectric.buildActivity(FacebookActivity::class.java, dialog.intent).setup().get()
        val page = waitFor("Facebook's page") { ShadowDialog.getLatestDialog()?.window?.decorView?.let { find(it) } }
        assertTrue(shadowOf(page).lastLoadedUrl.contains("dialog/feed"))
        assertTrue(shadowOf(page).lastLoadedUrl.contains(java.net.URLEncoder.encode("https://www.facebook.com/exampleapp/", "UTF-8")))
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "fbconnect://success?post_id=1_2")
        waitFor("Facebook's answer") { facebook.isFinishing }
        shadowOf(controller.get()).receiveResult(dialog.intent, shadowOf(facebook).resultCode, shadowOf(facebook).resultIntent)

        waitFor("the share screen closed") { controller.get().isFinishing }
        assertEquals("Finished", ShadowToast.getTextOfLatestToast())
        shadowOf(home).receiveResult(share.intent, shadowOf(controller.get()).resultCode, null)
        // The offer counts the share and closes.
        waitFor("the share counted") { getDefaultPreferences().getBoolean("prefsKeyFacebookShared", false) }
        waitFor("the offer closed") { !offer.isAdded }
    }

    private fun find(view: android.view.View): WebView? = view as? WebView
        ?: (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
}
