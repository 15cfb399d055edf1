package com.dorderio.app.fragments

import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.obj
import backend.session
import backend.str
import backend.putFile
import org.robolectric.Shadows.shadowOf
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.SchedulePostActivity
import com.dorderio.app.allFragments
import com.dorderio.app.model.Cache
import com.dorderio.app.Screen
import com.dorderio.app.clickTextInDialog
import com.dorderio.app.laidOutRows
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.waitFor
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The "My posts" screen lists the user's scheduled posts that the backend holds; a post's options, and an edited post listed at once; a post's reminder. */
@RunWith(AppTestRunner::class)
class ScheduleTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun signIn() {
        val user = backend.store.users.add(obj("email" to "poster@example.com", "first_name" to "Pat", "hash" to "h1", "details" to emptyList<Any>()))
        // The service's remote settings turn scheduling on for the networks that support it.
        Dorderio.applyConfig(JSONObject("{\"scheduler\":{}}"))
        RuntimeEnvironment.getApplication().processJsonResponse(JSONObject(backend.store.session(user).toString()))
        backend.store.posts.add(obj("user" to user.get("id").asLong, "project_id" to "p1", "design_id" to 7, "post_image" to "",
            "social_network_type" to "facebook", "social_network_id" to "42", "schedule_time" to "2030-05-01 10:00:00",
            "additional_data" to mapOf("caption" to "Spring sale"), "posted" to 0))
    }


    @Test
    fun listsTheScheduledPosts() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java,
            Screen.SCHEDULE.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)!!
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        assertEquals("Spring sale", list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tvCaption)!!.text.toString())
    }

    @Test
    fun postsNowFromThePostsOptions() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java,
            Screen.SCHEDULE.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)!!
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        laidOutRows(list).first().findViewById<android.view.View>(R.id.bMore).performClick()
        waitFor("the post's options") { clickTextInDialog(activity.getString(R.string.post_now)) }

        waitFor("the post posted") { backend.store.posts.rows.values.single().get("posted").asInt == 1 }
    }

    @Test
    fun deletesAPostAtAllItsTimes() {
        // The same post at an earlier time too, not posted yet: the backend sends a row per time.
        backend.store.posts.add(backend.store.posts.rows.values.single().deepCopy().apply { addProperty("schedule_time", "2020-05-01 10:00:00") })
        val activity = Robolectric.buildActivity(ContainerActivity::class.java,
            Screen.SCHEDULE.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.rv)!!
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        laidOutRows(list).first().findViewById<android.view.View>(R.id.bMore).performClick()
        waitFor("the post's options") { clickTextInDialog(activity.getString(R.string.action_delete)) }
        waitFor("the confirmation") { clickTextInDialog(activity.getString(android.R.string.ok)) }

        waitFor("the post deleted at both times") { backend.store.posts.rows.isEmpty() }
    }

    @Test
    fun listsAnEditedPostAtOnce() {
        val post = backend.store.posts.rows.values.single()
        val design = backend.design(backend.store.users.rows.firstEntry().value, "Spring sale")
        synchronized(backend.store) { post.addProperty("project_id", design.str("encoded_id")); post.addProperty("design_id", design.getAsJsonArray("pages")[0].asJsonObject.get("id").asLong) }
        // My posts, from the drawer of home.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the home screen's formats") { Cache.isLoaded }
        home.onNavigationItemSelected(home.menuItemFor(DrawerItem.SCHEDULE)!!)
        val list = waitFor("the posts listed") { allFragments(home).filterIsInstance<Schedule>().firstOrNull { it.items.isNotEmpty() } }.recyclerView
        laidOutRows(list).first().findViewById<android.view.View>(R.id.bMore).performClick()
        waitFor("the post's options") { clickTextInDialog(home.getString(R.string.edit_post)) }
        val editor = Robolectric.buildActivity(SchedulePostActivity::class.java, waitFor("the post's editor") { shadowOf(home).nextStartedActivity }).setup().get()
        editor.findViewById<EditText>(R.id.etCaption).setText("Summer sale")
        editor.findViewById<android.view.View>(R.id.bSubmit).performClick()

        waitFor("the edit stored") { post.getAsJsonObject("additional_data").str("caption") == "Summer sale" }
        waitFor("the edited post listed, not \"No results\"") { laidOutRows(list).mapNotNull { it.findViewById<TextView>(R.id.tvCaption)?.text?.toString() } == listOf("Summer sale") }

        // Opened again and sent unchanged, the post's editor closes.
        laidOutRows(list).first().findViewById<android.view.View>(R.id.bMore).performClick()
        waitFor("the post's options again") { clickTextInDialog(home.getString(R.string.edit_post)) }
        val unchanged = Robolectric.buildActivity(SchedulePostActivity::class.java, waitFor("the post's editor again") { shadowOf(home).nextStartedActivity }).setup().get()
        unchanged.findViewById<android.view.View>(R.id.bSubmit).performClick()
        waitFor("the unchanged post's editor closed") { unchanged.isFinishing }
    }

    @Test
    fun takesOneTimeOffAPostWithAPastTime() {
        val post = backend.store.posts.rows.values.single()
        val design = backend.design(backend.store.users.rows.firstEntry().value, "Spring sale")
        synchronized(backend.store) { post.addProperty("project_id", design.str("encoded_id")); post.addProperty("design_id", design.getAsJsonArray("pages")[0].asJsonObject.get("id").asLong) }
        // The same post at a time now past, and a month later.
        backend.store.posts.add(post.deepCopy().apply { addProperty("schedule_time", "2020-05-01 10:00:00") })
        backend.store.posts.add(post.deepCopy().apply { addProperty("schedule_time", "2030-06-01 10:00:00") })
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the home screen's formats") { Cache.isLoaded }
        home.onNavigationItemSelected(home.menuItemFor(DrawerItem.SCHEDULE)!!)
        val list = waitFor("the posts listed") { allFragments(home).filterIsInstance<Schedule>().firstOrNull { it.items.size == 3 } }.recyclerView
        laidOutRows(list).last { it.findViewById<android.view.View>(R.id.bMore) != null }.findViewById<android.view.View>(R.id.bMore).performClick()
        waitFor("the post's options") { clickTextInDialog(home.getString(R.string.edit_post)) }
        val editor = Robolectric.buildActivity(SchedulePostActivity::class.java, waitFor("the post's editor") { shadowOf(home).nextStartedActivity }).setup().get()

        // Its upcoming times are listed; the later one is taken off.
        val times = waitFor("the post's times") { allFragments(editor).filterIsInstance<com.dorderio.app.widget.ScheduledTimes>().firstOrNull()?.recyclerView }
        assertEquals(2, laidOutRows(times).size)
        laidOutRows(times).last().findViewById<android.view.View>(R.id.bDelete).performClick()
        waitFor("one time left") { laidOutRows(times).size == 1 }
        editor.findViewById<android.view.View>(R.id.bSubmit).performClick()

        waitFor("the editor closed") { editor.isFinishing }
        assertEquals(listOf("2020-05-01 10:00:00", "2030-05-01 10:00:00"), backend.store.posts.rows.values.map { it.str("schedule_time") }.sorted())
    }

    @Test
    fun theRemindersPushOpensTheNetworksShareSheet() {
        val post = backend.store.posts.rows.values.single()
        val image = backend.store.putFile("scheduled/sale.png", byteArrayOf(1, 2, 3), "image/png", "", null).url
        val message = com.google.firebase.messaging.RemoteMessage(android.os.Bundle().apply {
            putString("google.message_id", "m1"); putString("gcm.n.e", "1"); putString("gcm.n.title", "Time to post")
            putString("go", "send_post"); putString("post_id", post.str("id")); putString("social_network_type", "instagram")
            putString("url", image); putString("text", "Spring sale")
        })
        val app = RuntimeEnvironment.getApplication()
        Robolectric.buildService(com.dorderio.app.network.FirebaseMessagingService::class.java).create().get().onMessageReceived(message)
        val shown = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        Robolectric.buildActivity(com.dorderio.app.activity.NotificationRedirectActivity::class.java, shadowOf(shown.contentIntent).savedIntent).setup()

        val share = waitFor("the share sheet") { shadowOf(app).nextStartedActivity }
        assertEquals(android.content.Intent.ACTION_SEND to "com.instagram.android", share.action to share.`package`)
        assertEquals("Spring sale", share.getStringExtra(android.content.Intent.EXTRA_TEXT))
        // The post's image, downloaded to be shared.
        assertEquals("sale.png", share.getParcelableExtra<android.net.Uri>(android.content.Intent.EXTRA_STREAM)!!.lastPathSegment)
        assertEquals(3L, java.io.File(app.cacheDir, "shared/sale.png").length())
        waitFor("the post marked posted") { post.get("posted").asInt == 1 }
    }
}
