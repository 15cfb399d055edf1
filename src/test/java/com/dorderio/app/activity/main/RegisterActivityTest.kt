package com.dorderio.app.activity.main

import android.os.Looper
import android.widget.TextView
import app.display.PreferencesKt
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Register with email. */
@RunWith(AppTestRunner::class)
class RegisterActivityTest {
    @get:Rule
    val backend = Backend()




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
