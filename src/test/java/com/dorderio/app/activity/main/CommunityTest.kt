package com.dorderio.app.activity.main

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Screen
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.ExploreProjects
import com.dorderio.app.fragments.FriendProjects
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.invitations.R
import com.google.gson.JsonArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Community: the public feed, and a user's profile with their public projects, followed from it. */
@RunWith(AppTestRunner::class)
class CommunityTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()
    private var me = 0L
    private var author = 0L

    @Before
    fun signIn() {
        val user = backend.store.users.add(obj("email" to "fan${System.nanoTime()}@example.com", "first_name" to "Fay", "hash" to "h"))
        me = user.get("id").asLong
        author = backend.store.users.add(obj("email" to "artist${System.nanoTime()}@example.com", "first_name" to "Art", "hash" to "h2")).get("id").asLong
        backend.store.designs.add(obj("encoded_id" to "pub${System.nanoTime()}", "name" to "Summer party", "is_public" to true, "created_by_id" to author,
            "updated_at" to System.currentTimeMillis(), "permissions" to JsonArray(), "pages" to JsonArray()))
        app.processJsonResponse(JSONObject(backend.store.session(user).toString()))
    }

    private fun idle() {
        repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun exploreListsThePublicProjects() {
        val activity = Robolectric.buildActivity(ContainerActivity::class.java, Screen.COMMUNITY.intent.setClass(app, ContainerActivity::class.java)).setup().get()
        idle()
        val explore = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments + it }.filterIsInstance<ExploreProjects>().single()
        assertFalse(explore.isEmpty)
    }

    @Test
    fun aUsersProfileShowsTheirPublicProjectsAndIsFollowed() {
        val intent = Intent(app, ProfileActivity::class.java).putExtra("item", author.toString()).putExtra("index", 1)
        val activity = Robolectric.buildActivity(ProfileActivity::class.java, intent).setup().get()
        val profile = allFragments(activity).filterIsInstance<FriendProjects>().single()
        waitFor("the profile") { profile.profileNameView?.text?.toString() == "Art" }
        val rows = waitFor("the projects") { laidOutRows(profile.recyclerView as RecyclerView).mapNotNull { it.findViewById<TextView>(R.id.tvTitle) }.takeIf { it.isNotEmpty() } }
        assertEquals(listOf("Summer party"), rows.map { it.text.toString() })
        fun following() = backend.store.follows.filter { it.get("follower").asLong == me && it.get("followee").asLong == author }.size
        val button = activity.findViewById<TextView>(R.id.bProfileAction)!!
        assertEquals(app.getString(R.string.follow), button.text.toString())

        button.performClick()
        waitFor("the follow stored") { following() == 1 }
        settle()
        assertEquals(app.getString(R.string.unfollow), button.text.toString())

        button.performClick()
        waitFor("the follow removed") { following() == 0 }
    }

    companion object {
        @ClassRule
        @JvmField
        val backend = Backend()
    }
}
