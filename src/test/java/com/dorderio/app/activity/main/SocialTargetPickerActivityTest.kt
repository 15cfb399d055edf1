package com.dorderio.app.activity.main

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui2.OAuthFragment
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.browse
import com.dorderio.app.unlockScheduling
import com.dorderio.app.OAuth2RedirectActivity
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.getSocialTargets
import com.dorderio.app.waitFor
import com.dorderio.app.widget.NetworkPicker
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Accounts of two networks are connected through their sign-in, stored and listed for the post. */
@RunWith(AppTestRunner::class)
class SocialTargetPickerActivityTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun connectsAPinterestAndALinkedInAccount() {
        val user = backend.signIn()
        backend.unlockScheduling(user)
        backend.store.socialAccounts.add(obj("network" to "pinterest", "username" to "annpins", "picture" to ""))
        backend.store.socialAccounts.add(obj("network" to "linkedin", "first_name" to "Ann", "last_name" to "Lee",
            "companies" to listOf(obj("id" to "c7", "name" to "Lee Bakery"))))
        // The "add account" tile of a new post opens the picker with no account chosen.
        val picker = Robolectric.buildActivity(SocialTargetPickerActivity::class.java,
            Intent(app, SocialTargetPickerActivity::class.java).putExtra("TARGETS", "[]")).setup().get()
        val networks = waitFor("the networks") { allFragments(picker).filterIsInstance<NetworkPicker>().firstOrNull()?.takeIf { it.items.isNotEmpty() } }

        // Pinterest signs in in the browser, which comes back to the app with a code.
        signInTo(networks, App.PINTEREST)
        val browser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        Robolectric.buildActivity(OAuth2RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(backend.browse(browser.dataString!!)))).setup()
        waitFor("the Pinterest account") { getSocialTargets().any { it.app == App.PINTEREST } }

        // LinkedIn signs in on a page in the app, which loads the backend's page with the code.
        signInTo(networks, App.LINKEDIN)
        val signIn = Robolectric.buildActivity(ContainerActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val page = allFragments(signIn).filterIsInstance<OAuthFragment>().single()
        // A new account's sign-in first signs LinkedIn's page out.
        page.onPageLoaded(page.url)
        val redirect = backend.browse(shadowOf(page.webView).lastLoadedUrl)
        assertFalse(page.shouldOverrideUrl(redirect))
        backend.browse(redirect, user)
        page.onPageLoaded(redirect)
        waitFor("the LinkedIn accounts") { getSocialTargets().count { it.app == App.LINKEDIN } == 2 }

        val list = picker.findViewById<RecyclerView>(R.id.rv)
        waitFor("the accounts listed") { laidOutRows(list).size == 3 }
        assertEquals(listOf("annpins", "Ann Lee", "Lee Bakery"), laidOutRows(list).map { it.findViewById<TextView>(R.id.tvName).text.toString() })
        assertEquals(listOf("annpins", "Ann Lee", "Lee Bakery"), getSocialTargets().map { it.name })
        assertEquals(listOf(false, false, true), getSocialTargets().map { it.isPage })
    }

    /** Taps [network] in the list of networks, then its sign-in button. */
    private fun signInTo(networks: NetworkPicker, network: App) {
        laidOutRows(networks.recyclerView)[networks.items.indexOf(network)].performClick()
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.bLogin).performClick()
    }
}
