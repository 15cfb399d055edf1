package com.dorderio.app.activity.main

import android.os.Looper
import android.widget.TextView
import backend.LocalBackend
import app.display.PreferencesKt
import com.dorderio.app.AppTestRunner
import com.dorderio.app.activity.UpgradeActivity
import com.google.android.material.textfield.TextInputLayout
import com.dorderio.invitations.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** B3 register with email. */
@RunWith(AppTestRunner::class)
class RegisterActivityTest {
    private lateinit var backend: LocalBackend

    @Before
    fun startBackend() {
        backend = LocalBackend.start()
        System.setProperty("dorderio.backend", backend.url)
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

    private fun register(name: String, email: String, password: String): RegisterActivity {
        val activity = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()
        waitFor { activity.findViewById<TextView>(R.id.etLanguage)!!.tag != null }
        activity.findViewById<TextView>(R.id.etName)!!.text = name
        activity.findViewById<TextView>(R.id.etEmail)!!.text = email
        activity.findViewById<TextView>(R.id.etPassword)!!.text = password
        activity.findViewById<TextView>(R.id.bRegister)!!.performClick()
        return activity
    }

    @Test
    fun registersAndOpensTheNextScreen() {
        val activity = register("Ann Marie Lee", "ann@example.com", "secret123")
        val prefs = PreferencesKt.getPreferencesByName(null)
        waitFor { backend.store.userByEmail("ann@example.com")?.let { prefs.getString("user_hash", null) == it.get("hash").asString } == true }
        val started = mutableListOf<String?>()
        waitFor { generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started += it.component?.className }; UpgradeActivity::class.java.name in started }

        assertTrue(UpgradeActivity::class.java.name in started)
        assertEquals("Marie Lee", backend.store.userByEmail("ann@example.com")!!.get("last_name").asString)
    }

    @Test
    fun invalidFieldsAreAllShownAndNothingIsSent() {
        val activity = register("", "ann@", "short")
        shadowOf(Looper.getMainLooper()).idle()

        fun errorOf(id: Int) = (activity.findViewById<TextView>(id)!!.parent.parent as TextInputLayout).error?.toString()
        assertEquals(activity.getString(R.string.please_enter_a_name), errorOf(R.id.etName))
        assertEquals(activity.getString(R.string.please_enter_a_valid_email_address), errorOf(R.id.etEmail))
        assertNotNull(errorOf(R.id.etPassword))
        assertTrue(backend.store.users.rows.isEmpty())
    }
}
