package com.dorderio.app.activity.main

import android.os.Looper
import android.widget.TextView
import backend.membershipOf
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.widget.LanguagePicker
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The language screen opens the language picker. */
@RunWith(AppTestRunner::class)
class LanguagesActivityTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun signIn() {
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to "x", "hash" to "h1",
            "validated" to true, "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        backend.store.memberships.add(membershipOf(1, user, "member"))
        RuntimeEnvironment.getApplication().processJsonResponse(JSONObject(backend.store.session(user).toString()), updateUi = false)
    }


    @Test
    fun opensTheLanguagePickerWithItsSearch() {
        val activity = Robolectric.buildActivity(LanguagesActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val picker = activity.supportFragmentManager.fragments.single { it is LanguagePicker }

        assertNotNull(picker.view?.findViewById<TextView>(R.id.etSearch))
    }
}
