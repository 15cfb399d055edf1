package com.dorderio.app.network

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import backend.notify
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.main.NotificationsActivity
import com.dorderio.app.utilities.LogOutFlow
import com.dorderio.app.utilities.RedirectTarget
import com.dorderio.app.utilities.hashPassword
import com.dorderio.app.utilities.isSignedIn
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.utilities.userToken
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** An expired session is renewed silently with the stored credentials; log-out, active or silent. */
@RunWith(AppTestRunner::class)
class SessionTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()

    /** Signs in by email, then lets the backend forget the session, as when it expires, unless it is [valid]. */
    private fun signIn(password: String, valid: Boolean = false) {
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to hashPassword("secret1"),
            "hash" to "h1", "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        app.processJsonResponse(JSONObject(backend.store.session(user).toString()), hashPassword(password), updateUi = false)
        if (!valid) backend.store.sessions.clear()
        backend.store.notify(user.get("id").asLong, "print", "shipped", "https://editor.example/orders/7")
    }


    private fun landingStarted(): Intent? = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == LandingActivity::class.java.name }

    @Test
    fun anExpiredSessionIsRenewedAndTheCallRetried() {
        signIn("secret1")
        val expired = userToken
        val list = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get().findViewById<RecyclerView>(R.id.rv)!!
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }

        assertEquals(1, list.adapter!!.itemCount)
        assertNotEquals(expired, userToken)
        assertTrue(userToken in backend.store.sessions.keys)
    }

    @Test
    fun aFailedRenewalLogsOutSilently() {
        signIn("changed elsewhere")
        Robolectric.buildActivity(NotificationsActivity::class.java).setup()
        var landing: Intent? = null
        waitFor { landingStarted()?.also { landing = it } != null }

        assertEquals(LogOutFlow.SILENT.ordinal, landing!!.getIntExtra("argLogOutFlow", -1))
        assertFalse(isSignedIn)
    }

    @Test
    fun theUserLogsOut() {
        signIn("secret1", valid = true)
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        RedirectTarget.LOG_OUT.redirect(activity)
        var landing: Intent? = null
        waitFor { landingStarted()?.also { landing = it } != null }

        assertEquals(LogOutFlow.ACTIVE.ordinal, landing!!.getIntExtra("argLogOutFlow", -1))
        assertFalse(isSignedIn)
    }
}
