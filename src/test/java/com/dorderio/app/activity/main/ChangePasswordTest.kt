package com.dorderio.app.activity.main

import android.widget.TextView
import androidx.preference.Preference
import backend.canonicalPassword
import backend.setDetails
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL

/** The password changed on the profile is the one the account signs in with. */
@RunWith(AppTestRunner::class)
class ChangePasswordTest {
    @get:Rule
    val backend = Backend()

    private fun signInStatus(password: String): Int = (URL(backend.url + "business/users/login").openConnection() as HttpURLConnection).run {
        requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
        outputStream.use { it.write("""{"email":"ann@example.com","password":"${com.dorderio.app.utilities.hashPassword(password)}"}""".toByteArray()) }
        responseCode
    }

    @Test
    fun theNewPasswordSignsIn() {
        val user = backend.signIn(password = "secret12")
        setDetails(user, mapOf("first_name" to "Ann", "email" to "ann@example.com", "language_code" to "en_us", "country_code" to "US"))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findPreference<Preference>(R.string.settings_key_profile)!!.performClick()
        val profile = Robolectric.buildActivity(EditProfileActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
        waitFor("the profile") { profile.findViewById<TextView>(R.id.etFirstName)!!.text.toString() == "Ann" }
        val current = profile.findViewById<TextView>(R.id.etCurrentPassword)!!
        assert(current.isShown)
        profile.findViewById<TextView>(R.id.etPassword)!!.text = "newsecret"

        current.text = "wrong123"
        profile.onBackPressed()
        assertEquals("Incorrect password", profile.findViewById<TextInputLayout>(R.id.tilCurrentPassword)!!.error.toString())

        synchronized(backend.store) { user.addProperty("password", canonicalPassword("changedElsewhere")) }
        current.text = "secret12"
        profile.onBackPressed()
        waitFor("the error shown") { ShadowToast.getTextOfLatestToast() == "Terrible failure" }

        synchronized(backend.store) { user.addProperty("password", canonicalPassword("secret12")) }
        profile.onBackPressed()
        waitFor("the new password stored") { user.get("password").asString == canonicalPassword("newsecret") }
        assertEquals(200, signInStatus("newsecret"))
        assertEquals(401, signInStatus("secret12"))
    }
}
