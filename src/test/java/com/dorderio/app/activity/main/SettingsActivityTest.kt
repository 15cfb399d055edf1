package com.dorderio.app.activity.main

import android.os.Looper
import android.widget.RadioButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import backend.membershipOf
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings screen, and the app theme chosen from it. */
@RunWith(AppTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun signIn() {
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to "x", "hash" to "h1",
            "validated" to true, "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        backend.store.memberships.add(membershipOf(1, user, "member"))
        RuntimeEnvironment.getApplication().processJsonResponse(JSONObject(backend.store.session(user).toString()), updateUi = false)
    }


    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    @Test
    fun profileEntryOpensTheProfileAndUnpaidUsersHaveNoDowngrade() {
        val activity = open()
        activity.findPreference<Preference>(R.string.settings_key_profile)!!.performClick()

        assertEquals(EditProfileActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertNull(activity.findPreference<Preference>(R.string.settings_key_downgrade))
    }

    @Test
    fun themeEntryStoresAndAppliesTheChosenTheme() {
        val activity = open()
        activity.findPreference<Preference>(R.string.settings_key_theme)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<RadioButton>(R.id.rbThemeDark)!!.isChecked = true
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The answer is awaited, then only its callback is run: the screens that the new mode
        // recreates are not.
        val end = System.currentTimeMillis() + 10_000
        while (backend.store.users[1]!!.get("details").asJsonArray.size() == 0 && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(200)
        while (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_YES && System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).runOneTask()

        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("""[{"type":"default_ui","content":"dark"}]""", backend.store.users[1]!!.get("details").toString())
    }
}
