package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import app.display.PreferencesKt
import androidx.appcompat.app.AlertDialog
import backend.long
import backend.membershipOf
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.laidOutRows
import com.dorderio.app.utilities.Utils
import com.dorderio.app.utilities.activeCompanyId
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.app.utilities.setActiveCompany
import com.dorderio.app.waitFor
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.invitations.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A member of two workspaces switches from the drawer's company button, and home then lists the other's designs. */
@RunWith(AppTestRunner::class)
class SwitchCompanyTest {
    @get:Rule
    val backend = Backend()

    /** The titles of the designs that [home]'s projects tab lays out, once it lists some. */
    private fun shownDesigns(home: MainActivity): List<String> {
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!.setCurrentItem(BottomTab.PROJECTS.index, true)
        val projects = waitFor("the designs listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.isNotEmpty() } }
        return laidOutRows(projects.recyclerView).mapNotNull { projects.recyclerView.getChildViewHolder(it) as? ProjectViewHolder }
            .map { projects.items[projects.toDataPosition(it.bindingAdapterPosition)].title }
    }

    /** The workspaces Acme and Beta, [user] a member of both, with a design each. */
    private fun workspaces(user: JsonObject) = synchronized(backend.store) {
        listOf("Acme", "Beta").map { name ->
            backend.store.companies.add(obj("name" to name, "domain" to name.lowercase(), "logo" to null)).also { company ->
                backend.store.memberships.add(membershipOf(company.long("id"), user, "member"))
                backend.design(user, "$name plan").addProperty("company", company.long("id"))
            }
        }
    }

    @Test
    fun signingInByEmailAsksForTheWorkspace() {
        val user = synchronized(backend.store) {
            backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to Utils.digest("secret1"), "hash" to "h1",
                "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>())).also { backend.store.memberships.add(membershipOf(1, it, "member")) }
        }
        val beta = workspaces(user)[1]
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.etEmail)!!.text = "ann@example.com"
        login.findViewById<TextView>(R.id.etPassword)!!.text = "secret1"
        login.findViewById<View>(R.id.bLogin)!!.performClick()

        val dialog = waitFor("the workspace question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null } }
        val list = dialog.listView
        assertEquals(listOf("Acme", "Beta", login.getString(R.string.app_name)), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        list.performItemClick(list.adapter.getView(1, null, list), 1, list.adapter.getItemId(1))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the next screen") { shadowOf(login).nextStartedActivity }
        assertEquals(user.long("id"), backend.store.sessions[PreferencesKt.getPreferencesByName(null).getString("user_token", null)])
        assertEquals(beta.long("id").toInt(), activeCompanyId)

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Beta plan"), shownDesigns(home))
        val company = home.headerView.findViewById<TextView>(R.id.bCompany)
        assertEquals(View.VISIBLE to "Beta", company.visibility to company.text.toString())
    }

    @Test
    fun switchesToTheOtherWorkspace() {
        val user = backend.signIn()
        val (acme, beta) = workspaces(user)
        // Signed in as a member of Acme, as the sign-in's company pick leaves it
        var fetched = false
        RuntimeEnvironment.getApplication().fetchCompanies(false) { success, _, _ -> fetched = success }
        waitFor("the companies fetched") { fetched }
        setActiveCompany(acme.long("id").toInt(), false)

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Acme plan"), shownDesigns(home))
        val company = home.headerView.findViewById<TextView>(R.id.bCompany)
        assertEquals("Acme", company.text.toString())
        company.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Beta" }
        list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val restarted = waitFor("home restarted") { shadowOf(home).nextStartedActivity }
        assertEquals(beta.long("id").toInt(), activeCompanyId)
        val switched = Robolectric.buildActivity(MainActivity::class.java, restarted).setup().get()
        assertEquals(listOf("Beta plan"), shownDesigns(switched))
        assertEquals("Beta", switched.headerView.findViewById<TextView>(R.id.bCompany).text.toString())
    }
}
