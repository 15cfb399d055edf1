package com.dorderio.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.dorderio.app.activity.AppReopenActivity
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.utilities.hashPassword
import com.dorderio.app.utilities.resetUserData
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A deep link or a link to the web site opens the screen it names. */
@RunWith(AppTestRunner::class)
class RedirectActivityTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun startBackend() {
        Dorderio.activityAction = null
        // Nobody is signed in when the app starts anew
        RuntimeEnvironment.getApplication().resetUserData()
    }


    private fun signIn() {
        val user = backend.signIn("email" to "ann@example.com", "first_name" to "Ann", "password" to hashPassword("secret1"),
            "hash" to "h1", "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>())
    }

    /** Opens [url] and gives the screen that the link started. */
    private fun follow(url: String): Intent {
        val activity: Activity = Robolectric.buildActivity(RedirectActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get()
        assertTrue(activity.isFinishing)
        return shadowOf(activity).nextStartedActivity ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    }

    @Test
    fun linksOpenTheirScreensWhenSignedIn() {
        signIn()
        val print = follow("https://editor.example/create/print")
        assertEquals(FormatSelectionActivity::class.java.name, print.component!!.className)
        assertArrayEquals(arrayOf("cm", "mm", "in"), print.getStringArrayExtra("UNITS"))

        val tab = follow("dorderio://open/tab/projects")
        assertEquals(MainActivity::class.java.name, tab.component!!.className)
        assertEquals(DrawerItem.PROJECTS.intent.extras!!.keySet().associateWith { DrawerItem.PROJECTS.intent.extras!!.get(it) },
            tab.extras!!.keySet().associateWith { tab.extras!!.get(it) })

        val format = follow("https://editor.example/create/invitation/format/a5-card?page=1")
        assertEquals("a5-card", format.getStringExtra("argFormatToOpen"))
    }

    @Test
    fun signedOutTheLinkWaitsForTheSignIn() {
        val started = follow("https://editor.example/create/print")
        assertEquals(AppReopenActivity::class.java.name, started.component!!.className)
        assertNotNull(Dorderio.activityAction)
    }
}
