package com.dorderio.app.activity.main

import android.os.Looper
import android.widget.TextView
import backend.LocalBackend
import backend.membershipOf
import backend.obj
import backend.session
import backend.setDetails
import com.dorderio.app.AppTestRunner
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** B10 edit the profile: the changed name is saved when leaving the screen. */
@RunWith(AppTestRunner::class)
class EditProfileActivityTest {
    private lateinit var backend: LocalBackend

    @Before
    fun signIn() {
        backend = LocalBackend.start()
        System.setProperty("dorderio.backend", backend.url)
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to "x", "hash" to "h1", "validated" to true,
            "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        setDetails(user, mapOf("first_name" to "Ann", "last_name" to "Lee", "email" to "ann@example.com", "language_code" to "en_us", "country_code" to "US"))
        backend.store.memberships.add(membershipOf(1, user, "member"))
        RuntimeEnvironment.getApplication().processJsonResponse(JSONObject(backend.store.session(user).toString()), updateUi = false)
    }

    @After
    fun stopBackend() = backend.stop()

    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun savesTheChangedNameOnLeaving() {
        val activity = Robolectric.buildActivity(EditProfileActivity::class.java).setup().get()
        val firstName = activity.findViewById<TextView>(R.id.etFirstName)!!
        waitFor { firstName.text.toString() == "Ann" }
        firstName.text = "Anna"
        activity.onBackPressed()
        waitFor { backend.store.users[1]!!.get("first_name").asString == "Anna" }

        waitFor { activity.isFinishing }

        assertEquals("Anna", backend.store.users[1]!!.get("first_name").asString)
        assertTrue(activity.isFinishing)
    }
}
