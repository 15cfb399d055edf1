package com.dorderio.app

import android.app.Activity
import android.view.View
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The start: the app's launcher, as the manifest names it, opens with its sign-in choices. */
@RunWith(AppTestRunner::class)
class StartTest {

    @Test
    fun launcherShowsTheSignInChoices() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, launch).setup().get()

        assertEquals(LandingActivity::class.java, activity.javaClass)
        assertNotNull(activity.findViewById<View>(R.id.bLoginGoogle))
    }

    companion object {
        @ClassRule
        @JvmField
        val backend = Backend()
    }
}
