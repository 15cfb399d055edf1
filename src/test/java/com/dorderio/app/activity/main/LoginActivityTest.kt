package com.dorderio.app.activity.main

import android.content.Intent
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.display.PreferencesKt
import backend.membershipOf
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.activity.UpgradeActivity
import com.dorderio.app.utilities.Utils
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Sign in with email, reset a forgotten password. */
@RunWith(AppTestRunner::class)
class LoginActivityTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun startBackend() {
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to Utils.digest("secret1"),
            "hash" to "h1", "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        backend.store.memberships.add(membershipOf(1, user, "member"))
    }



    private fun open(forgot: Boolean) = Robolectric.buildActivity(LoginActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java).putExtra(LoginActivity.FORGOT_PASSWORD, forgot)).setup().get()

    private fun LoginActivity.submit(email: String, password: String = "") {
        findViewById<TextView>(R.id.etEmail)!!.text = email
        findViewById<TextView>(R.id.etPassword)!!.text = password
        findViewById<TextView>(R.id.bLogin)!!.performClick()
    }

    /** The error the field's input layout shows. */
    private fun LoginActivity.errorOf(id: Int) = (findViewById<TextView>(id)!!.parent.parent as TextInputLayout).error?.toString()

    private fun dialogText(): String? {
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        return (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    @Test
    fun signsInWithEmailAndOpensTheNextScreen() {
        val activity = open(false)
        activity.submit("ann@example.com", "secret1")
        var started: Intent? = null
        waitFor { shadowOf(activity).nextStartedActivity?.also { started = it } != null }

        assertEquals(UpgradeActivity::class.java.name, started?.component?.className)
        val token = PreferencesKt.getPreferencesByName(null).getString("user_token", null)
        assertEquals(1L, backend.store.sessions[token])
    }

    @Test
    fun wrongPasswordAndUnknownEmailShowOnTheirFields() {
        val activity = open(false)
        activity.submit("ann@example.com", "wrong")
        waitFor { activity.errorOf(R.id.etPassword) != null }
        assertEquals(activity.getString(R.string.incorrect_password), activity.errorOf(R.id.etPassword))

        activity.submit("bob@example.com", "secret1")
        waitFor { activity.errorOf(R.id.etEmail) != null }
        assertEquals(activity.getString(R.string.email_not_found), activity.errorOf(R.id.etEmail))
    }

    @Test
    fun forgotPasswordSendsTheResetAndConfirms() {
        val activity = open(true)
        activity.submit("ann@example.com")

        assertTrue(dialogText()!!.startsWith(activity.getString(R.string.we_have_sent_an_email_to_your_specified_address_etc)))
        assertEquals("password_reset", backend.store.requests.rows.values.single().get("kind").asString)
    }

    @Test
    fun forgotPasswordWithAnUnknownEmailAsksToCheckIt() {
        open(true).submit("bob@example.com")

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.have_your_entered_your_email_correctly_q), dialogText())
        assertTrue(backend.store.requests.rows.isEmpty())
    }
}
