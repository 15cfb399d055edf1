package com.dorderio.app.activity.main

import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TextView
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import backend.setDetails
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import com.dorderio.app.widget.LanguagePicker
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Locale

/** The language picked for the profile is kept with the account and becomes the app's. */
@RunWith(AppTestRunner::class)
class ChangeLanguageTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun thePickedLanguageIsStoredAndApplied() {
        val user = backend.signIn()
        setDetails(user, mapOf("first_name" to "Ann", "email" to "ann@example.com", "language_code" to "en_us", "country_code" to "US"))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findPreference<Preference>(R.string.settings_key_profile)!!.performClick()
        val profile = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        val field = profile.findViewById<TextView>(R.id.etLanguage)!!
        waitFor("the language") { field.text.toString() == "English" }

        val now = SystemClock.uptimeMillis()
        field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val languages = Robolectric.buildActivity(LanguagesActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        settle()
        val picker = allFragments(languages).filterIsInstance<LanguagePicker>().single()
        val rows = laidOutRows(picker.view!!.findViewById<RecyclerView>(R.id.rv)!!)
        val names = rows.map { it.findViewById<TextView>(R.id.tvName).text.toString() }
        assertEquals("English", names.first())
        rows[names.indexOf("Deutsch")].performClick()
        settle()
        assertEquals("Deutsch", field.text.toString())

        profile.onBackPressed()
        waitFor("the stored language") { user.getAsJsonArray("details").any { it.asJsonObject.get("content").asString == "de_de" } }
        waitFor("the app's language") { Locale.getDefault().language == "de" }
        assertEquals("de", profile.resources.configuration.locales[0].language)
    }
}
