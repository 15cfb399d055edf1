package com.dorderio.app.fragments

import android.content.DialogInterface
import android.view.DragEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.long
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.ProjectViewHolder
import app.listeners2.MediaPickerPagerFragment
import app.ui2.QuickBooksFragment
import com.dorderio.app.allFragments
import com.dorderio.app.clickPopupMenuItem
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import com.dorderio.app.widget.AHBottomNavigation
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowDialog

/** The Projects tab's folders row: a folder made, renamed, a design dragged into it; an empty folder deleted. */
@RunWith(AppTestRunner::class)
class ProjectFoldersTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun makesAFolderAndDragsADesignIntoIt() {
        val user = backend.signIn()
        val picnic = backend.design(user, "Picnic")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!.setCurrentItem(BottomTab.PROJECTS.index, true)
        val projects = waitFor("the designs listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.size == 1 } }
        val folders = waitFor("the folders row") { laidOutRows(projects.recyclerView); allFragments(home).filterIsInstance<ProjectFolders>().firstOrNull { it.isResumed } }

        laidOutRows(folders.recyclerView).first().findViewById<View>(R.id.bAdd).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("Summer")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val folder = waitFor("the folder stored") { synchronized(backend.store) { backend.store.folders.rows.values.singleOrNull() } }
        assertEquals("Summer", folder.get("name").asString)
        val row = waitFor("the folder's row") {
            laidOutRows(projects.recyclerView)
            allFragments(home).filterIsInstance<ProjectFolders>().firstOrNull { it.isResumed && it.recyclerView != null }?.let { laidOutRows(it.recyclerView).firstOrNull { row -> row.findViewById<TextView>(R.id.tvName)?.text?.toString() == "Summer" } }
        }

        // Dragged by a long press, the design is dropped on the folder's row.
        val design = laidOutRows(projects.recyclerView).map { projects.recyclerView.getChildViewHolder(it) }.filterIsInstance<ProjectViewHolder>().single()
        design.itemView.performLongClick()
        var x = row.width / 2f
        var y = row.height / 2f
        var v: View = row
        while (v !== projects.recyclerView) { x += v.left - (v.parent as View).scrollX; y += v.top - (v.parent as View).scrollY; v = v.parent as View }
        val item = projects.items.single()
        listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED).forEach {
            projects.recyclerView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(it).setX(x).setY(y).setLocalState(item).build())
        }
        waitFor("the design moved") { synchronized(backend.store) { picnic.get("folder")?.takeIf { !it.isJsonNull }?.asLong } == folder.long("id") }
        waitFor("the design's row gone") { laidOutRows(projects.recyclerView).none { projects.recyclerView.getChildViewHolder(it) is ProjectViewHolder } }
    }

    @Test
    fun theDrawerLeadsFromTheProjectsTabAndItsFoldersToImagesAndQuickBooks() {
        val user = backend.signIn()
        backend.design(user, "Picnic")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!.setCurrentItem(BottomTab.PROJECTS.index, true)
        val projects = waitFor("the designs listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.size == 1 } }
        waitFor("the folders row") { laidOutRows(projects.recyclerView); allFragments(home).filterIsInstance<ProjectFolders>().firstOrNull { it.isResumed } }

        // Images goes on the back stack over the tab; Quick books clears it, which brings the tab back first.
        home.onNavigationItemSelected(home.navigationDrawer.menu.findItem(R.id.images))
        waitFor("the images screen") { allFragments(home).any { it is MediaPickerPagerFragment && it.isVisible } }
        home.onNavigationItemSelected(home.navigationDrawer.menu.findItem(R.id.quick_books))
        waitFor("the quick books screen") { allFragments(home).any { it is QuickBooksFragment && it.isVisible } }
    }

    @Test
    fun renamesAFolderAndDeletesIt() {
        val user = backend.signIn()
        backend.design(user, "Picnic")
        val folder = synchronized(backend.store) { backend.store.folders.add(obj("name" to "Summer", "folder" to null, "company" to 1, "created_by_id" to user.long("id"))) }
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation)!!.setCurrentItem(BottomTab.PROJECTS.index, true)
        val projects = waitFor("the designs listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.size == 1 } }
        fun folderRow(name: String) = waitFor("the row of $name") {
            laidOutRows(projects.recyclerView)
            allFragments(home).filterIsInstance<ProjectFolders>().firstOrNull { it.isResumed && it.recyclerView != null }
                ?.let { list -> laidOutRows(list.recyclerView).firstOrNull { row -> list.recyclerView.getChildViewHolder(row) is ProjectFolders.ViewHolder && row.findViewById<TextView>(R.id.tvName).text.toString() == name } }
        }

        // Renamed in place from the row's menu: the name field takes the new name, which is sent once it loses focus.
        folderRow("Summer").findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem("Edit name")
        val field = folderRow("Summer").findViewById<EditText>(R.id.etName)
        assertEquals(View.VISIBLE, field.visibility)
        field.setText("Winter")
        field.clearFocus()
        waitFor("the new name stored") { synchronized(backend.store) { folder.get("name").asString } == "Winter" }
        folderRow("Winter")

        // Deleted from the row's menu once confirmed.
        folderRow("Winter").findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem("Delete")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the folder deleted") { synchronized(backend.store) { backend.store.folders.rows.isEmpty() } }
        waitFor("the folder's row gone") {
            laidOutRows(projects.recyclerView)
            allFragments(home).filterIsInstance<ProjectFolders>().filter { it.isResumed && it.recyclerView != null }
                .all { laidOutRows(it.recyclerView).none { row -> row.findViewById<TextView>(R.id.tvName)?.text?.toString() == "Winter" } }
        }
    }
}
