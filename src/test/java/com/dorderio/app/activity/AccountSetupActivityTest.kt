package com.dorderio.app.activity

import android.os.Looper
import android.view.View
import backend.membershipOf
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** B7 first-run account setup questionnaire. */
@RunWith(AppTestRunner::class)
class AccountSetupActivityTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun signIn() {
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to "x", "hash" to "h1",
            "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        backend.store.memberships.add(membershipOf(1, user, "member"))
        RuntimeEnvironment.getApplication().processJsonResponse(JSONObject(backend.store.session(user).toString()), updateUi = false)
    }


    @Test
    fun nextSendsTheChosenUserType() {
        val activity = Robolectric.buildActivity(AccountSetupActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.rbPersonal)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<View>(R.id.bNext)!!.performClick()

        // Only the request is awaited: the main looper is not run on into the next step.
        val end = System.currentTimeMillis() + 10_000
        while (backend.store.users[1]!!.get("details").asJsonArray.size() == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals("""[{"type":"dorderio_general_use","content":"personal"}]""", backend.store.users[1]!!.get("details").toString())
    }
}
