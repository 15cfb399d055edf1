package com.dorderio.app.activity

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import backend.objects
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import com.dorderio.app.widget.BusinessCategoryPicker
import com.dorderio.app.widget.CountryPicker
import com.dorderio.invitations.R
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The brand-kit set-up stores the company details of its details page, and shows them again. */
@RunWith(AppTestRunner::class)
class SetupBrandKitTest {
    @get:Rule
    val backend = Backend()

    /** The set-up opened and led on to its company details page. */
    private fun detailsPage(): SetupBrandKitActivity {
        val activity = Robolectric.buildActivity(SetupBrandKitActivity::class.java).setup().get()
        repeat(2) {
            waitFor("set-up page ${it + 1}") { activity.currentPage == it && activity.findViewById<View>(R.id.bNext)?.isShown == true }
            activity.findViewById<View>(R.id.bNext).performClick()
        }
        waitFor("the details page") { activity.currentPage == 2 && activity.findViewById<View>(R.id.etWebsiteUrl)?.isShown == true }
        return activity
    }

    /** Lifts a finger from [view], as a tap ends. */
    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        settle()
    }

    /** Picks the row [title] of the picker [picker] shows, after searching it when [search] is given. */
    private fun pick(picker: Fragment, title: String, search: String? = null) {
        search?.let { picker.view!!.findViewById<TextView>(R.id.etSearch)!!.text = it; settle() }
        laidOutRows(picker.view!!.findViewById<RecyclerView>(R.id.rv)!!).first { it.findViewById<TextView>(R.id.tvName).text.toString() == title }.performClick()
        settle()
    }

    @Test
    fun picksTheCompanyCountryAndIndustry() {
        val user = backend.signIn()
        val activity = Robolectric.buildActivity(SetupBrandKitActivity::class.java).setup().get()
        waitFor("the first page") { activity.currentPage == 0 && activity.findViewById<View>(R.id.bNext)?.isShown == true }
        activity.findViewById<View>(R.id.bNext).performClick()
        val country = waitFor("the company page") { activity.findViewById<Spinner>(R.id.sCountry)?.takeIf { it.isShown } }
        val industry = activity.findViewById<Spinner>(R.id.sIndustry)

        tap(country)
        pick(waitFor("the country picker") { allFragments(activity).filterIsInstance<CountryPicker>().firstOrNull() }, "Germany", "Germ")
        assertEquals("Germany", country.selectedItem.toString())
        tap(industry)
        pick(waitFor("the category picker") { allFragments(activity).filterIsInstance<BusinessCategoryPicker>().firstOrNull { it.items.isNotEmpty() } }, "Flyers")
        assertEquals("Flyers", industry.selectedItem.toString())

        activity.findViewById<View>(R.id.bNext).performClick()
        waitFor("the details page") { activity.currentPage == 2 }
        val stored = synchronized(backend.store) { user.get("details").objects().associate { it.str("type") to it.str("content") } }
        assertEquals(listOf("DE", "flyers"), listOf("country_code", "company_industry").map { stored[it] })
    }

    @Test
    fun storesTheCompanyDetails() {
        val website = JsonObject().apply { addProperty("type", "website"); addProperty("content", "bo.example") }
        val user = backend.signIn("email" to "brand@example.com", "first_name" to "Bo", "details" to JsonArray().apply { add(website) })
        var activity = detailsPage()
        // The user's own website is offered for the company.
        assertEquals("bo.example", activity.findViewById<EditText>(R.id.etWebsiteUrl).text.toString())
        activity.findViewById<EditText>(R.id.etCompanyName).setText("Bo's Bakery")
        activity.findViewById<EditText>(R.id.etWebsiteUrl).setText("bakery.example")
        activity.findViewById<EditText>(R.id.etPhoneNumber).setText("15550100")
        activity.findViewById<View>(R.id.bNext).performClick()
        waitFor("the library page") { activity.currentPage == 3 }
        val stored = synchronized(backend.store) { user.get("details").objects().associate { it.str("type") to it.str("content") } }
        assertEquals(listOf("Bo's Bakery", "bakery.example", "+15550100"), listOf("company_name", "company_website", "company_phone_number").map { stored[it] })

        // Opened again, the set-up shows the company's details as stored.
        activity.finish()
        activity = detailsPage()
        assertEquals(listOf("Bo's Bakery", "bakery.example", "+15550100"), listOf(R.id.etCompanyName, R.id.etWebsiteUrl, R.id.etPhoneNumber).map { activity.findViewById<EditText>(it).text.toString() })
    }
}
