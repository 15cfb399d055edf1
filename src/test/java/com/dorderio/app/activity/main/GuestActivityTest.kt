package com.dorderio.app.activity.main

import android.view.View
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.waitFor
import com.dorderio.app.LandingActivity
import com.dorderio.app.utilities.resetUserData
import com.dorderio.invitations.R
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Without an account, "explore" opens the templates to look at as a guest. */
@RunWith(AppTestRunner::class)
class GuestActivityTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun startBackend() {
        // Nobody is signed in when the app starts anew
        RuntimeEnvironment.getApplication().resetUserData()
    }


    @Test
    fun exploreOpensTheCreateScreen() {
        val landing = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        landing.findViewById<View>(R.id.bExplore)!!.performClick()
        val explore = shadowOf(landing).nextStartedActivity
        assertEquals(GuestActivity::class.java.name, explore.component!!.className)

        val guest = Robolectric.buildActivity(GuestActivity::class.java, explore).setup().get()
        val tabs = guest.findViewById<TabLayout>(R.id.tl)!!
        waitFor("the tabs") { tabs.tabCount > 0 }
        assertEquals(View.GONE, guest.findViewById<View>(R.id.llEmpty)!!.visibility)
    }
}
