package com.dorderio.app.activity.main

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import app.model.ScheduledPost
import backend.obj
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Screen
import com.dorderio.app.allFragments
import com.dorderio.app.connect
import com.dorderio.app.fragments.Schedule
import com.dorderio.app.laidOutRows
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.unlockScheduling
import com.dorderio.app.utilities.App
import com.dorderio.app.waitFor
import app.display.getDefaultPreferences
import app.display.getBoolean
import backend.putFile
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.invitations.R
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A design with scheduled posts is changed in the editor; on leaving it, the posts take the new version. */
@RunWith(AppTestRunner::class)
class ProjectScheduleComparisonActivityTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun updatesTheScheduledPostsOfAChangedDesign() {
        val user = backend.signIn()
        backend.unlockScheduling(user)
        val design = backend.design(user, "Spring sale")
        val page = design.getAsJsonArray("pages")[0].asJsonObject
        val accounts = listOf(backend.connect(user, App.PINTEREST, "annpins"), backend.connect(user, App.LINKEDIN, "Ann Lee"))
        // Two posts of the page, their image made before this change of the design.
        val image = backend.store.putFile("scheduled/old.png", byteArrayOf(1, 2, 3), "image/png", "", null).url
        val posts = accounts.map { account ->
            backend.store.posts.add(obj("user" to user.get("id").asLong, "project_id" to design.str("encoded_id"), "design_id" to page.get("id").asLong,
                "post_image" to image, "social_network_type" to account.network.name.lowercase(),
                "social_network_id" to account.id, "schedule_time" to "2099-05-01 10:00:00", "additional_data" to mapOf("caption" to "Spring sale"),
                "posted" to 0, "modified_at" to 1000L))
        }
        val myPosts = Robolectric.buildActivity(ContainerActivity::class.java, Screen.SCHEDULE.intent.setClass(app, ContainerActivity::class.java)).setup().get()
        val schedule = waitFor("my posts") { allFragments(myPosts).filterIsInstance<Schedule>().firstOrNull { it.items.isNotEmpty() } }

        // The editor: its page loaded, a text made italic, and back, which saves the page.
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java,
            Intent(app, DesignEditorActivity::class.java).putExtra("argProjectId", design.str("encoded_id"))).setup().get()
        val web = shadowOf(editor.findViewById<WebView>(R.id.webView))
        fun post(event: String, json: String) {
            (web.getJavascriptInterface("AndroidAppBridge") as DesignEditorActivity.AppBridgeReceiver).postEvent(event, json)
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitFor("the editor's page") { web.lastLoadedUrl != null }
        post("editor.loaded", JSONObject().put("book_id", design.str("encoded_id")).toString())
        waitFor("the design") { editor.project != null }
        post("design.selection.changed", JSONArray().put(JSONObject().put("id", "t1").put("type", "text").put("text", "Hello")).toString())
        val style = editor.items.indexOfFirst { it.type == ElementActionType.TextStyleAll }
        editor.processElementAction(editor.items[style].children.first { it.type == ElementActionType.Italic }, style, editor.items[style])
        editor.onBackPressed()
        synchronized(backend.store) { page.addProperty("last_mod", System.currentTimeMillis()) } // the page's save, as the web page sends it
        post("page.saved", "{}")

        // The post of the changed page (one, to both accounts), old and new side by side; "update" picks all, then sends them.
        val started = waitFor("the posts to update") { shadowOf(editor).nextStartedActivityForResult }
        val comparison = Robolectric.buildActivity(ProjectScheduleComparisonActivity::class.java, started.intent).setup().get()
        val rows = laidOutRows(comparison.findViewById(R.id.rv)).filter { it.findViewById<android.view.View>(R.id.bApply) != null }
        assertEquals(1, rows.size)
        comparison.findViewById<android.view.View>(R.id.bSubmit).performClick()
        comparison.findViewById<android.view.View>(R.id.bSubmit).performClick()
        waitFor("the posts updated") { comparison.isFinishing }

        // The posts' image is made anew from the page, and My posts shows it anew (its row drops the cached copy).
        assertEquals(listOf(image, image), posts.map { it.str("post_image") })
        assertTrue(backend.store.files["scheduled/old.png"]!!.bytes.size > 3)
        waitFor("my posts showing the new image") { laidOutRows(schedule.recyclerView as RecyclerView).isNotEmpty() && !getDefaultPreferences().getBoolean("MUST_INVALIDATE_$image") }
        laidOutRows(schedule.recyclerView as RecyclerView).forEach { assertEquals("Spring sale", it.findViewById<android.widget.TextView>(R.id.tvCaption).text.toString()) }
    }
}
