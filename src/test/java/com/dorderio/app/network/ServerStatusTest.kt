package com.dorderio.app.network

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/** When the service fails, home shows the notice of the status page, once per incident. */
@RunWith(AppTestRunner::class)
class ServerStatusTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun anOutageShowsTheStatusPageMessageOnce() {
        backend.signIn()
        backend.store.statusPage = obj("status" to 503, "timestamp" to 1_700_000_000, "message" to mapOf("en" to "Back at noon"))

        Robolectric.buildActivity(MainActivity::class.java).setup()
        val notice = waitFor("the notice") { notices().singleOrNull() }
        assertTrue(notice.getButton(AlertDialog.BUTTON_NEUTRAL).isShown)
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        Robolectric.buildActivity(MainActivity::class.java).setup()
        settle(2000)
        assertEquals(listOf(notice), notices())
    }

    private fun notices() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
        .filter { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == "Back at noon" }
}
