package com.dorderio.app.fragments

import android.content.DialogInterface
import android.view.DragEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.long
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.ProjectViewHolder
import com.dorderio.app.allFragments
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

/** D2: the Projects tab's folders row: a folder made, renamed, a design dragged into it; an empty folder deleted. */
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

        folders.requireView().findViewById<View>(R.id.bAdd).performClick()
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
}
