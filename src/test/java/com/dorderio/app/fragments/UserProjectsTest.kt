package com.dorderio.app.fragments

import android.widget.EditText
import android.widget.TextView
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.activity.main.ViewerActivity
import com.dorderio.app.allFragments
import com.dorderio.app.clickTextInDialog
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.app.widget.Action
import com.dorderio.app.widget.ProjectOptions
import com.dorderio.invitations.R
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The home's Projects tab lists the user's designs, opens one from its row, shows its options and searches them. */
@RunWith(AppTestRunner::class)
class UserProjectsTest {
    @get:Rule
    val backend = Backend()

    private lateinit var home: MainActivity

    /** Home of a user with three designs, on its Projects tab, once the designs are listed. */
    private fun projectsTab(): UserProjects {
        val user = backend.signIn()
        listOf("Party", "Picnic", "Wedding").forEach { backend.design(user, it); Thread.sleep(5) }
        home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!.setCurrentItem(BottomTab.PROJECTS.index, true)
        return waitFor("the designs listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.size == 3 } }
    }

    /** The titles of the project rows that the list lays out. */
    private fun shownTitles(projects: UserProjects) = laidOutRows(projects.recyclerView).map { projects.recyclerView.getChildViewHolder(it) }
        .filterIsInstance<ProjectViewHolder>().map { projects.items[projects.toDataPosition(it.bindingAdapterPosition)].title }

    private fun row(projects: UserProjects, title: String) = laidOutRows(projects.recyclerView).map { projects.recyclerView.getChildViewHolder(it) }
        .filterIsInstance<ProjectViewHolder>().first { projects.items[projects.toDataPosition(it.bindingAdapterPosition)].title == title }

    @Test
    fun opensATappedDesignInTheEditor() {
        val projects = projectsTab()
        assertEquals(listOf("Wedding", "Picnic", "Party"), shownTitles(projects))

        row(projects, "Picnic").itemView.performClick()

        val started = shadowOf(home).nextStartedActivity
        assertEquals(DesignEditorActivity::class.java.name, started.component!!.className)
        assertEquals("Picnic", JSONObject(started.getStringExtra("argProject")!!).getString("name"))
    }

    @Test
    fun theOptionsOfARowOpenTheViewer() {
        val projects = projectsTab()

        row(projects, "Party").more.performClick()
        val options = waitFor("the options") { allFragments(home).filterIsInstance<ProjectOptions>().firstOrNull { it.isResumed } }
        assertEquals("Party", options.project.title)
        assertTrue(options.items.toString(), options.items.containsAll(listOf(Action.VIEW, Action.DUPLICATE, Action.ARCHIVE, Action.DELETE)))
        laidOutRows(options.recyclerView)[options.items.indexOf(Action.VIEW)].performClick()

        val started = waitFor("the viewer started") { shadowOf(home).nextStartedActivity }
        assertEquals(ViewerActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun aSearchNarrowsTheListOrShowsNoResults() {
        val projects = projectsTab()

        home.onQueryTextSubmit("pic")
        waitFor("only the match listed") { shownTitles(projects) == listOf("Picnic") }

        home.onQueryTextSubmit("garden")
        val empty = waitFor("the empty row") { laidOutRows(projects.recyclerView).singleOrNull()?.findViewById<TextView>(R.id.tvEmpty) }
        assertEquals(home.getString(R.string.no_results), empty.text.toString())
    }

    /** From a row's options a design is renamed, duplicated and deleted, on the backend and in the list. */
    @Test
    fun theOptionsOfARowRenameDuplicateAndDeleteIt() {
        val projects = projectsTab()
        fun options(title: String): ProjectOptions {
            row(projects, title).more.performClick()
            return waitFor("the options") { allFragments(home).filterIsInstance<ProjectOptions>().firstOrNull { it.isResumed } }
        }
        fun names() = synchronized(backend.store) { backend.store.designs.rows.values.map { it.str("name") }.sorted() }

        val rename = options("Party")
        rename.requireView().findViewById<EditText>(R.id.etProjectName)!!.apply { requestFocus(); setText("Garden party"); clearFocus() }
        waitFor("the name stored") { names() == listOf("Garden party", "Picnic", "Wedding") }
        waitFor("the new name shown") { laidOutRows(projects.recyclerView).any { (projects.recyclerView.getChildViewHolder(it) as? ProjectViewHolder)?.title?.text?.toString() == "Garden party" } }
        laidOutRows(rename.recyclerView)[rename.items.indexOf(Action.DUPLICATE)].performClick()
        waitFor("the copy stored") { names().size == 4 }
        waitFor("the copy listed") { shownTitles(projects).size == 4 }
        assertEquals(names(), shownTitles(projects).sorted())

        val delete = options("Picnic")
        laidOutRows(delete.recyclerView)[delete.items.indexOf(Action.DELETE)].performClick()
        clickTextInDialog(home.getString(R.string.action_delete))
        waitFor("the design deleted") { "Picnic" !in names() && "Picnic" !in shownTitles(projects) }
    }
}
