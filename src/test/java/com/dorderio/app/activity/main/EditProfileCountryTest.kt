package com.dorderio.app.activity.main

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.setDetails
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import com.dorderio.app.widget.CountryPicker
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The country picked for the profile is kept with the account. */
@RunWith(AppTestRunner::class)
class EditProfileCountryTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun thePickedCountryIsStored() {
        val user = backend.signIn()
        setDetails(user, mapOf("first_name" to "Ann", "email" to "ann@example.com", "language_code" to "en_us", "country_code" to "US"))
        val profile = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        val field = profile.findViewById<TextView>(R.id.etCountry)!!
        waitFor("the country") { field.text.toString() == "United States" }

        val now = SystemClock.uptimeMillis()
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val countries = Robolectric.buildActivity(CountriesActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        settle()
        val picker = allFragments(countries).filterIsInstance<CountryPicker>().single()
        picker.view!!.findViewById<TextView>(R.id.etSearch)!!.text = "Germ"
        settle()
        val rows = laidOutRows(picker.view!!.findViewById<RecyclerView>(R.id.rv)!!)
        assertEquals(listOf("Germany"), rows.map { it.findViewById<TextView>(R.id.tvName).text.toString() })
        rows.single().performClick()
        settle()
        assertEquals("Germany", field.text.toString())

        profile.onBackPressed()
        waitFor("the stored country") { user.getAsJsonArray("details").any { it.asJsonObject.get("content").asString == "DE" } }
    }
}
