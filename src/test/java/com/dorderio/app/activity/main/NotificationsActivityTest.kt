package com.dorderio.app.activity.main

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.LocalBackend
import backend.notify
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.hashPassword
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** O2: the notifications inbox lists the user's notifications, opens one's link and clears the badge. */
@RunWith(AppTestRunner::class)
class NotificationsActivityTest {
    private lateinit var backend: LocalBackend

    @Before
    fun signIn() {
        backend = LocalBackend.start()
        System.setProperty("dorderio.backend", backend.url)
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to hashPassword("secret1"),
            "hash" to "h1", "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        RuntimeEnvironment.getApplication().processJsonResponse(JSONObject(backend.store.session(user).toString()), updateUi = false)
        backend.store.notify(user.get("id").asLong, "print", "shipped", "https://editor.example/orders/7")
    }

    @After
    fun stopBackend() = backend.stop()

    @Test
    fun listsTheNotificationsAndOpensOne() {
        Dorderio.badgeCount = 3
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)!!
        val end = System.currentTimeMillis() + 10_000
        while ((list.adapter?.itemCount ?: 0) == 0 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        list.measure(0, 0)
        list.layout(0, 0, 1000, 1000)

        assertEquals(0, Dorderio.badgeCount)
        val row = list.getChildAt(0)
        assertEquals("print", row.findViewById<TextView>(android.R.id.text1)!!.text.toString())
        assertEquals("shipped", row.findViewById<TextView>(android.R.id.text2)!!.text.toString())
        row.performClick()
        assertEquals("https://editor.example/orders/7", shadowOf(activity).nextStartedActivity.dataString)
    }
}
