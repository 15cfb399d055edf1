package com.dorderio.app.activity.main

import android.widget.TextView
import backend.long
import backend.obj
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.DrawerItem
import com.dorderio.app.clickTextInDialog
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.google.gson.JsonArray
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The drawer's team screen makes the user's shared workspace, invites by e-mail, lists the members and removes one. */
@RunWith(AppTestRunner::class)
class TeamActivityTest {
    @get:Rule
    val backend = Backend()

    /** The names and e-mails of the member rows that the list lays out. */
    private fun shownMembers(team: TeamActivity) = laidOutRows(team.recyclerView).mapNotNull { row ->
        row.findViewById<TextView>(R.id.tvName)?.let { it.text.toString() to row.findViewById<TextView>(R.id.tvEmail).text.toString() }
    }

    @Test
    fun invitesListsAndRemovesMembers() {
        val user = backend.signIn()
        synchronized(backend.store) {
            backend.store.users.add(obj("email" to "bob@example.com", "first_name" to "Bob", "last_name" to "Brown", "hash" to "b", "details" to JsonArray()))
        }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.onNavigationItemSelected(home.menuItemFor(DrawerItem.TEAM)!!)
        val team = Robolectric.buildActivity(TeamActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val workspace = waitFor("the shared workspace made") {
            synchronized(backend.store) { backend.store.companies.filter { it.get("parent_companies")?.toString() == "[1]" }.singleOrNull() }
        }
        waitFor("the team loaded") { team.progressVisibility != android.view.View.VISIBLE }

        team.findViewById<TextView>(R.id.etEmails).text = "bob@example.com, carol@example.com"
        team.findViewById<android.view.View>(R.id.bInvite).performClick()

        waitFor("both listed") { shownMembers(team).size == 2 }
        assertEquals(setOf("Bob Brown" to "bob@example.com", "carol@example.com" to "carol@example.com"), shownMembers(team).toSet())
        fun stored() = synchronized(backend.store) {
            backend.store.memberships.filter { it.long("company") == workspace.long("id") && it.long("user") != user.long("id") }.map { it.str("email") }.toSet()
        }
        assertEquals(setOf("bob@example.com", "carol@example.com"), stored())

        val carol = laidOutRows(team.recyclerView).first { it.findViewById<TextView>(R.id.tvEmail)?.text.toString() == "carol@example.com" }
        carol.performClick()
        waitFor("the removal asked") { clickTextInDialog(team.getString(R.string.remove)) }

        waitFor("only Bob listed") { shownMembers(team) == listOf("Bob Brown" to "bob@example.com") }
        assertEquals(setOf("bob@example.com"), stored())
    }
}
