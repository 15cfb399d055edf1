package com.dorderio.app.activity.main

import android.widget.TextView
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

/** B8: the setup dialog that a setup step left for the next start shows then, once, with what it unlocked. */
@RunWith(AppTestRunner::class)
class StartDialogsTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun theDialogLeftForTheNextStartShowsOnce() {
        backend.signIn("credit" to 10)
        // As the app theme step leaves it
        userPrefs().edit().putString("prefsKeySetupDialogOnStart", "SETUP_TEMPLATES_UNLOCKED").commit()

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val credit = waitFor("the dialog") {
            allFragments(home).filterIsInstance<SetupTemplatesUnlocked>().firstOrNull()?.view?.findViewById<TextView>(R.id.tvCredit)?.takeIf { it.isShown }
        }
        assertEquals("Ann thanks for setting up your account We've unlocked 10 premium templates for you", credit.text.toString())
        assertFalse(userPrefs().contains("prefsKeySetupDialogOnStart"))
    }
}
