package com.dorderio.app.fragments.create

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import backend.LocalBackend
import backend.long
import backend.membershipOf
import backend.obj
import backend.session
import backend.token
import com.dorderio.app.AppTestRunner
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.Templates
import com.dorderio.app.utilities.processJsonResponse
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * C1: the Create screen (PickTemplateActivity without a format) fetches the formats and lists the
 * templates of a format; picking one creates a design and opens the editor.
 */
@RunWith(AppTestRunner::class)
class CreateTest {
    private lateinit var backend: LocalBackend

    @Before
    fun start() { backend = DesignsSession.start() }

    @After
    fun stop() = backend.stop()

    @Test
    fun pickingATemplateCreatesADesignAndOpensTheEditor() {
        val user = DesignsSession.signIn(backend)
        val activity = Robolectric.buildActivity(PickTemplateActivity::class.java).setup().get()

        DesignsSession.waitFor("the categories") { DesignsSession.clickText(activity, "Invitations") }
        val templates = DesignsSession.waitFor("templates listed") {
            DesignsSession.fragments(activity).filterIsInstance<Templates>().firstOrNull { it.isVisible && it.itemList.isNotEmpty() }
        }
        val list = templates.recyclerView
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()

        val next = DesignsSession.waitFor("the editor opened") { shadowOf(activity).nextStartedActivity }
        assertEquals(DesignEditorActivity::class.java.name, next.component!!.className)
        assertEquals(1, backend.store.designs.filter { it.long("created_by_id") == user.long("id") }.size)
    }
}

/** A signed-in user of the local backend, and waiting for the app's network calls. */
internal object DesignsSession {
    fun start(): LocalBackend = LocalBackend.start().also { System.setProperty("dorderio.backend", it.url) }

    /** Registers a user on [backend] and signs the app in as it does after a login answer. */
    fun signIn(backend: LocalBackend): JsonObject = synchronized(backend.store) {
        val store = backend.store
        val user = store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to "", "hash" to token(), "validated" to true,
            "roles" to listOf("ROLE_USER"), "credit" to 10, "details" to JsonArray()))
        store.memberships.add(membershipOf(1, user, "member"))
        val app = RuntimeEnvironment.getApplication()
        app.processJsonResponse(JSONObject(store.session(user).toString()))
        user
    }

    /** A design of [user] in the backend's store, with [pages] pages of the Invitation format. */
    fun design(backend: LocalBackend, user: JsonObject, name: String, pages: Int = 1): JsonObject = synchronized(backend.store) {
        val store = backend.store
        val now = System.currentTimeMillis()
        store.designs.add(obj("company" to 1, "created_by_id" to user.long("id"), "name" to name, "description" to "", "encoded_id" to token().take(12),
            "is_public" to false, "is_team_shared" to false, "is_sharable" to true, "permissions" to JsonArray(), "format" to 21, "template" to -1,
            "folder" to null, "created_at" to now, "updated_at" to now, "master_bucket" to "", "viewer_url" to "",
            "pages" to List(pages) { obj("id" to store.nextId(), "width" to 5, "height" to 7, "unit" to "in", "format_id" to "21", "content" to "<svg/>") }))
    }

    /** Runs the main looper until [value] gives something, as the app's callbacks arrive from the network. */
    fun <T> waitFor(what: String, value: () -> T?): T {
        val end = System.currentTimeMillis() + 15000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20))
            value()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < end) { "Timed out waiting for: $what" }
            Thread.sleep(20)
        }
    }

    /** Clicks the shown text [text] (case ignored), or the clickable view around it; false when none shows it. */
    fun clickText(activity: Activity, text: String): Boolean {
        fun find(v: View): View? = if (v is TextView && v.isShown && v.text.toString().equals(text, true)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var view = find(activity.window.decorView) ?: return false
        while (!view.isClickable && view.parent is View) view = view.parent as View
        return view.performClick().let { true }
    }

    fun fragments(activity: FragmentActivity): List<Fragment> {
        fun all(list: List<Fragment>): List<Fragment> = list.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all(activity.supportFragmentManager.fragments)
    }
}
