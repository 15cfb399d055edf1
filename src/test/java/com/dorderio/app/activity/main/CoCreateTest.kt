package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.bool
import backend.long
import backend.membershipOf
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.utilities.setSharedWorkspaceId
import com.dorderio.app.waitFor
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.ProjectOptions
import com.dorderio.invitations.R
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A design shared from its options' invite with a member of the user's team, made private or left from its pages. */
@RunWith(AppTestRunner::class)
class CoCreateTest {
    @get:Rule
    val backend = Backend()

    /** Deletes the only page of the listed design in its pages, which asks what becomes of the design: gives that question. */
    private fun deleteTheOnlyPage(home: MainActivity, projects: UserProjects): AlertDialog {
        laidOutRows(projects.recyclerView).mapNotNull { it.findViewById<View>(R.id.bPages) }.first().performClick()
        val pages = Robolectric.buildActivity(PageOrderActivity::class.java, waitFor("the pages opened") { shadowOf(home).nextStartedActivity }).setup().get()
        val order = waitFor("the pages loaded") { (pages.currentScreen as? com.dorderio.app.fragments.editor.PageOrder)?.takeIf { !it.isLoading && it.items.isNotEmpty() } }
        settle()
        order.requireView().findViewById<View>(R.id.bDelete).performClick()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun leavesADesignSharedWithACoCreator() {
        val user = backend.signIn()
        val design = backend.design(user, "Party")
        val bob = synchronized(backend.store) {
            backend.store.users.add(obj("email" to "bob@example.com", "first_name" to "Bob", "hash" to "b", "details" to JsonArray())).also { bob ->
                design.getAsJsonArray("permissions").add(obj("id" to 7, "user" to bob.long("id"), "type" to "shared"))
                design.addProperty("otherAdmins", true)
            }
        }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!.setCurrentItem(BottomTab.PROJECTS.index, true)
        val projects = waitFor("the design listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.size == 1 } }

        // Not its sole creator, the user may only leave it.
        deleteTheOnlyPage(home, projects).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the design left to Bob") { synchronized(backend.store) { design.long("created_by_id") == bob.long("id") } }
        assertEquals(0, design.getAsJsonArray("permissions").size())
        waitFor("the design no longer listed") { projects.items.isEmpty() }
    }

    @Test
    fun invitesACollaboratorAndMakesTheDesignPrivate() {
        val user = backend.signIn()
        val design = backend.design(user, "Party").apply { addProperty("is_team_shared", true) }
        val bob = synchronized(backend.store) {
            val bob = backend.store.users.add(obj("email" to "bob@example.com", "first_name" to "Bob", "hash" to "b", "details" to JsonArray()))
            val team = backend.store.companies.add(obj("name" to "Ann workspace", "domain" to "ann-team", "logo" to null, "parent_companies" to listOf(1)))
            backend.store.memberships.add(membershipOf(team.long("id"), user, "admin"))
            backend.store.memberships.add(membershipOf(team.long("id"), bob, "member"))
            setSharedWorkspaceId(team.long("id"))
            bob
        }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!.setCurrentItem(BottomTab.PROJECTS.index, true)
        val projects = waitFor("the design listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.size == 1 } }
        laidOutRows(projects.recyclerView).firstNotNullOf { projects.recyclerView.getChildViewHolder(it) as? ProjectViewHolder }.more.performClick()
        val options = waitFor("the options") { allFragments(home).filterIsInstance<ProjectOptions>().firstOrNull { it.isResumed } }
        laidOutRows(options.recyclerView)[options.items.indexOf(Action.TEAM_UP)].performClick()

        val team = Robolectric.buildActivity(TeamActivity::class.java, waitFor("the team opened") { shadowOf(home).nextStartedActivity }).setup().get()
        val shared = waitFor("Bob listed with his switch") {
            laidOutRows(team.recyclerView).firstOrNull { it.findViewById<TextView>(R.id.tvName)?.text.toString() == "Bob" }
                ?.findViewById<CompoundButton>(R.id.sShared)?.takeIf { it.isShown }
        }
        shared.performClick()
        waitFor("the design shared with Bob") { synchronized(backend.store) { design.getAsJsonArray("permissions").any { it.asJsonObject.long("user") == bob.long("id") } } }
        settle()
        assertTrue(shared.isChecked)

        // The only page's delete, in the design's pages, offers to make the design private.
        deleteTheOnlyPage(home, projects).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        waitFor("the design made private") { synchronized(backend.store) { !design.bool("is_team_shared") } }
        assertEquals(false, design.bool("is_public"))
    }
}
