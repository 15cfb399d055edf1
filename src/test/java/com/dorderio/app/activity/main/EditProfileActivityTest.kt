package com.dorderio.app.activity.main

import android.widget.TextView
import backend.membershipOf
import backend.obj
import backend.session
import backend.setDetails
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** Edit the profile: the changed name is saved when leaving the screen. */
@RunWith(AppTestRunner::class)
class EditProfileActivityTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun signIn() {
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to "x", "hash" to "h1", "validated" to true,
            "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        setDetails(user, mapOf("first_name" to "Ann", "last_name" to "Lee", "email" to "ann@example.com", "language_code" to "en_us", "country_code" to "US"))
        backend.store.memberships.add(membershipOf(1, user, "member"))
        RuntimeEnvironment.getApplication().processJsonResponse(JSONObject(backend.store.session(user).toString()), updateUi = false)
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
