package com.dorderio.app.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Dorderio
import com.dorderio.app.LandingActivity
import com.dorderio.app.RedirectActivity
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.LoginActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.NotificationsActivity
import com.dorderio.app.utilities.hashPassword
import com.dorderio.app.utilities.resetUserData
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Reopening the app for a link or a push: signed out at its start, to open the screen once the user has signed in. */
@RunWith(AppTestRunner::class)
class AppReopenActivityTest {
    @get:Rule
    val backend = Backend()

    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the screen that [intent] starts, as the system does, and gives the next screen it starts. */
    private fun <T : Activity> run(type: Class<T>, intent: Intent, act: (T) -> Unit = {}): Intent {
        val controller = Robolectric.buildActivity(type, intent).setup()
        act(controller.get())
        val next = waitFor("the screen after ${type.simpleName}") { shadowOf(controller.get()).nextStartedActivity ?: shadowOf(app).nextStartedActivity }
        if (controller.get().isFinishing) controller.pause().stop().destroy()
        return next
    }

    @Test
    fun aLinkFollowedSignedOutOpensItsScreenAfterTheSignIn() {
        val user = backend.signIn(password = "secret1")
        app.resetUserData()
        Dorderio.activityAction = null

        val reopen = run(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://editor.example/create/print")))
        val start = run(AppReopenActivity::class.java, reopen)
        assertEquals(LandingActivity::class.java.name, start.component!!.className)

        val login = run(LandingActivity::class.java, start) {
            it.findViewById<TextView>(R.id.etEmail)!!.text = user.get("email").asString
            it.findViewById<TextView>(R.id.bContinueWithEmail)!!.performClick()
        }
        val upgrade = run(LoginActivity::class.java, login) {
            it.findViewById<TextView>(R.id.etPassword)!!.text = "secret1"
            it.findViewById<TextView>(R.id.bLogin)!!.performClick()
        }
        // The offer shown after the sign-in is left, as back does (finish)
        val home = run(UpgradeActivity::class.java, upgrade) { it.finish() }
        assertEquals(MainActivity::class.java.name, home.component!!.className)

        val linked = run(MainActivity::class.java, home)
        assertEquals(FormatSelectionActivity::class.java.name, linked.component!!.className)
    }

    @Test
    fun anInboxPushOpensTheInboxAtOnceForASignedInUser() {
        backend.signIn()
        val inbox = run(AppReopenActivity::class.java, Intent(app, AppReopenActivity::class.java).putExtra("OPEN_NOTIFICATIONS_SCREEN", true))
        assertEquals(NotificationsActivity::class.java.name, inbox.component!!.className)
    }
}
