package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** B7: a new user's first start opens the account setup; its answers reach the backend, to the last screen. */
@RunWith(AppTestRunner::class)
class AccountSetupActivityTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun aNewUserAnswersToTheLastScreen() {
        val user = backend.signIn("new" to true)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val setup = waitFor("the setup") { shadowOf(home).nextStartedActivity?.takeIf { it.component?.className == AccountSetupActivity::class.java.name } }

        val activity = Robolectric.buildActivity(AccountSetupActivity::class.java, setup).setup().get()
        settle()
        activity.findViewById<View>(R.id.rbPersonal)!!.performClick()
        settle()
        activity.findViewById<View>(R.id.bNext)!!.performClick()
        waitFor("the projects screen") { activity.findViewById<View>(R.id.cbFamily)?.isShown }
        activity.findViewById<View>(R.id.cbFamily)!!.performClick()
        settle()
        activity.findViewById<View>(R.id.bNext)!!.performClick()
        waitFor("the end of the setup") { activity.isFinishing }

        val details = user.getAsJsonArray("details").associate { it.asJsonObject.get("type").asString to it.asJsonObject.get("content").asString }
        assertEquals("personal", details["dorderio_general_use"])
        assertEquals("family", details["dorderio_specific_use"])
    }
}
