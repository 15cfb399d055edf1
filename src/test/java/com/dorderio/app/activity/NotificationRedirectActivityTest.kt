package com.dorderio.app.activity

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Dorderio
import com.dorderio.app.PleaseUpdateActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.network.FirebaseMessagingService
import com.dorderio.app.utilities.hashPassword
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A push is shown as a notification; opening it goes where its data says. */
@RunWith(AppTestRunner::class)
class NotificationRedirectActivityTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        val user = backend.signIn("email" to "ann@example.com", "first_name" to "Ann", "password" to hashPassword("secret1"),
            "hash" to "h1", "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>())
    }


    /** Opens the notification whose data is [data], and gives the screen it started. */
    private fun open(data: String): Intent {
        val activity = Robolectric.buildActivity(NotificationRedirectActivity::class.java,
            Intent(app, NotificationRedirectActivity::class.java).putExtra("DATA", data)).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun aPushIsShownAndOpensItsTarget() {
        val message = RemoteMessage(Bundle().apply {
            putString("google.message_id", "m1")
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "New format")
            putString("gcm.n.body", "Try it")
            putString("go", "format")
            putString("format_id", "21")
        })
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onMessageReceived(message)
        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()
        val opened = shadowOf(posted.contentIntent).savedIntent
        assertEquals(NotificationRedirectActivity::class.java.name, opened.component!!.className)

        val target = open(opened.getStringExtra("DATA")!!)
        assertEquals(MainActivity::class.java.name, target.component!!.className)
        assertEquals("21", target.getStringExtra("argFormatToOpen"))
    }

    @Test
    fun theDataChoosesTheScreen() {
        assertEquals(PleaseUpdateActivity::class.java.name, open("""{"go":"format","format_id":"21","reqBuild":999}""").component!!.className)
        assertEquals("https://editor.example/news", open("""{"go":"url","url":"https://editor.example/news"}""").dataString)

        val inbox = open("""{"go":"notifs","bdg":4}""")
        assertEquals(AppReopenActivity::class.java.name, inbox.component!!.className)
        assertTrue(inbox.getBooleanExtra("OPEN_NOTIFICATIONS_SCREEN", false))
        assertEquals(4, Dorderio.badgeCount)
    }
}
