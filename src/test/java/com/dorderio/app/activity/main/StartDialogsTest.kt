package com.dorderio.app.activity.main

import android.view.View
import android.widget.TextView
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.tour.SetupTemplatesUnlocked
import com.dorderio.app.utilities.userPrefs
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The setup dialog that a setup step left for the next start shows then, once, with what it unlocked. */
@RunWith(AppTestRunner::class)
class StartDialogsTest {
    @get:Rule
    val backend = Backend()

    /** Starts home with the dialog that the app theme step leaves for the next start, and gives its view [id] once shown. */
    private fun startWithTheDialog(id: Int): View {
        backend.signIn("credit" to 10)
        userPrefs().edit().putString("prefsKeySetupDialogOnStart", "SETUP_TEMPLATES_UNLOCKED").commit()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return waitFor("the dialog") { allFragments(home).filterIsInstance<SetupTemplatesUnlocked>().firstOrNull()?.view?.findViewById<View>(id)?.takeIf { it.isShown } }
    }

    @Test
    fun theDialogLeftForTheNextStartShowsOnce() {
        val credit = startWithTheDialog(R.id.tvCredit) as TextView
        assertEquals("Ann thanks for setting up your account We've unlocked 10 premium templates for you", credit.text.toString())
        assertFalse(userPrefs().contains("prefsKeySetupDialogOnStart"))
    }

    @Test
    fun whenTheCreditCannotBeFetchedItOffersARetry() {
        backend.store.statusPage = obj("status" to 503, "timestamp" to 1)
        val retry = startWithTheDialog(R.id.bRefresh)
        backend.store.statusPage = obj("status" to 200, "timestamp" to 1)
        retry.performClick()
        waitFor("the credit") { (retry.rootView.findViewById<View>(R.id.tvCredit)).isShown }
    }
}
