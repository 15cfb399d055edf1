package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import android.widget.TextView
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.tour.SetupScreenBusiness
import com.dorderio.app.laidOutRows
import com.google.gson.JsonObject
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A new user's first start opens the account setup; its answers reach the backend, to the last screen. */
@RunWith(AppTestRunner::class)
class AccountSetupActivityTest {
    @get:Rule
    val backend = Backend()

    /** The setup as a new user's first start opens it. */
    private fun openSetup(): AccountSetupActivity {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val setup = waitFor("the setup") { shadowOf(home).nextStartedActivity?.takeIf { it.component?.className == AccountSetupActivity::class.java.name } }
        return Robolectric.buildActivity(AccountSetupActivity::class.java, setup).setup().get().also { settle() }
    }

    /** Ticks [choice] on the setup's screen and goes on with Next. */
    private fun AccountSetupActivity.answer(choice: Int) {
        findViewById<View>(choice)!!.performClick()
        settle()
        findViewById<View>(R.id.bNext)!!.performClick()
    }

    private fun detailsOf(user: JsonObject) = user.getAsJsonArray("details").associate { it.asJsonObject.get("type").asString to it.asJsonObject.get("content").asString }

    @Test
    fun aNewUserAnswersToTheLastScreen() {
        val user = backend.signIn("new" to true)
        val activity = openSetup()
        activity.answer(R.id.rbPersonal)
        waitFor("the projects screen") { activity.findViewById<View>(R.id.cbFamily)?.isShown }
        activity.answer(R.id.cbFamily)
        waitFor("the end of the setup") { activity.isFinishing }

        val details = detailsOf(user)
        assertEquals("personal", details["dorderio_general_use"])
        assertEquals("family", details["dorderio_specific_use"])
    }

    @Test
    fun aBusinessPicksItsCategoryAndSize() {
        val user = backend.signIn("new" to true)
        val activity = openSetup()
        activity.answer(R.id.rbBusiness)
        val business = waitFor("the business screen") { allFragments(activity).filterIsInstance<SetupScreenBusiness>().firstOrNull { it.items.size > 1 } }
        val rows = laidOutRows(business.recyclerView)
        assertEquals(listOf("Invitations", "Social media", "Flyers"), rows.map { it.findViewById<TextView>(R.id.tvName).text.toString() }.take(3))
        rows[2].performClick()
        settle()
        activity.findViewById<View>(R.id.bNext)!!.performClick()
        waitFor("the employees screen") { activity.findViewById<TextView>(R.id.tvDescription)?.takeIf { it.isShown }?.text?.contains("Flyers") }
        activity.answer(R.id.rb2to9)
        waitFor("the end of the setup") { activity.isFinishing }

        val details = detailsOf(user)
        assertEquals(listOf("business", "flyers", "2_9"), listOf("dorderio_general_use", "company_industry", "company_size").map { details[it] })
    }
}
