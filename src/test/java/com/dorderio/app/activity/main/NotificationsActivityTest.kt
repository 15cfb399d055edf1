package com.dorderio.app.activity.main

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.notify
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.waitFor
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.hashPassword
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The notifications inbox lists the user's notifications, opens one's link and clears the badge. */
@RunWith(AppTestRunner::class)
class NotificationsActivityTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun signIn() {
        val user = backend.signIn("email" to "ann@example.com", "first_name" to "Ann", "password" to hashPassword("secret1"),
            "hash" to "h1", "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>())
        backend.store.notify(user.get("id").asLong, "print", "shipped", "https://editor.example/orders/7")
    }


    @Test
    fun listsTheNotificationsAndOpensOne() {
        Dorderio.badgeCount = 3
        val activity = Robolectric.buildActivity(NotificationsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)!!
        waitFor("the notifications") { (list.adapter?.itemCount ?: 0) > 0 }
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
