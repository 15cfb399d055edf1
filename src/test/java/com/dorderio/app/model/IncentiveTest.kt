package com.dorderio.app.model

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import app.display.getDefaultPreferences
import backend.setDetails
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.AccountSetupActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An incentive's link opens its step; once it is done the backend grants its credit, which home shows with the next incentive. */
@RunWith(AppTestRunner::class)
class IncentiveTest {
    @get:Rule
    val backend = Backend()

    private fun started(activity: Activity) = waitFor("the next screen") { shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }

    @Test
    fun finishingTheSetupFromItsLinkEarnsItsCredit() {
        val user = backend.signIn("validated" to false)
        setDetails(user, mapOf("dorderio_general_use" to "personal"))

        val link = Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("dorderio://open/incentive/setup_finish"))).setup().get()
        val homeScreen = Robolectric.buildActivity(MainActivity::class.java, started(link)).setup()
        val home = homeScreen.get()
        val setupIntent = started(home)
        homeScreen.pause().stop()
        val setup = Robolectric.buildActivity(AccountSetupActivity::class.java, setupIntent).setup().get()
        waitFor("the projects step") { setup.findViewById<View>(R.id.cbFamily)?.isShown }
        setup.findViewById<View>(R.id.cbFamily)!!.performClick()
        settle()
        setup.findViewById<View>(R.id.bNext)!!.performClick()
        waitFor("the end of the step and its rewards") { setup.isFinishing && getDefaultPreferences().contains("prefsKeyAvailableActions") && getDefaultPreferences().getInt("prefsKeyCredit", 0) == 20 }
        homeScreen.restart().start().resume()

        assertEquals(20L, user.get("credit").asLong)
        assertEquals("20 credits", home.findViewById<TextView>(R.id.bCredit)!!.text.toString())
        assertEquals(home.getString(R.string.validate_your_email), home.findViewById<TextView>(R.id.bMoreCredit)!!.text.toString())
        assertEquals("Want 5 more credits?", home.findViewById<TextView>(R.id.tvMoreCredit)!!.text.toString())
    }
}
