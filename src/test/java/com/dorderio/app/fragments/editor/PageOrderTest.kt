package com.dorderio.app.fragments.editor

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import backend.long
import backend.str
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.fetchConfig
import org.robolectric.RuntimeEnvironment
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.main.PageOrderActivity
import com.dorderio.app.allFragments
import com.dorderio.app.clickText
import com.dorderio.app.fragments.Templates
import com.dorderio.app.fragments.UserProjects
import com.dorderio.app.model.Project
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import android.app.Activity
import com.dorderio.invitations.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A design's pages, their sizes and templates, from the pages button of its row on the home screen's projects tab. */
@RunWith(AppTestRunner::class)
class PageOrderTest {
    @get:Rule
    val backend = Backend()

    private fun pagesOf(design: JsonObject) = backend.store.designs[design.long("id")]!!.getAsJsonArray("pages").map { it.asJsonObject }

    private val home by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    /** The page order of the only design, opened from its row on the projects tab. */
    private fun openPages(): PageOrder {
        settle()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(BottomTab.PROJECTS.index).performClick()
        val projects = waitFor("the designs listed") { allFragments(home).filterIsInstance<UserProjects>().firstOrNull { it.items.isNotEmpty() } }
        laidOutRows(projects.recyclerView).mapNotNull { it.findViewById<View>(R.id.bPages) }.first().performClick()
        val activity = Robolectric.buildActivity(PageOrderActivity::class.java, waitFor("the pages opened") { shadowOf(home).nextStartedActivity }).setup().get()
        return waitFor("the pages loaded") { (activity.currentScreen as? PageOrder)?.takeIf { !it.isLoading && it.items.isNotEmpty() } }.also { settle() }
    }

    @Test
    fun reordersDuplicatesDeletesAndAddsPages() {
        val design = backend.design(backend.signIn(), "Party", pages = 3)
        val ids = pagesOf(design).map { it.long("id") }
        val pages = openPages()
        val list = pages.recyclerView
        waitFor("the pages shown") { laidOutRows(list).mapNotNull { it.findViewById<TextView>(R.id.tvPage)?.text?.toString() } == listOf("1", "2", "3") }

        // The first page dragged to the last place
        val drag = pages.DragAndDrop()
        val first = list.findViewHolderForAdapterPosition(0)!!
        drag.onMove(list, first, list.findViewHolderForAdapterPosition(2)!!)
        drag.clearView(list, first)
        val reordered = listOf(ids[1], ids[2], ids[0])
        waitFor("the order stored") { pagesOf(design).map { it.long("id") } == reordered }

        pages.requireView().findViewById<View>(R.id.bDuplicate).performClick()
        waitFor("the page duplicated") { pagesOf(design).size == 4 }
        settle()
        pages.requireView().findViewById<View>(R.id.bDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the copy deleted") { pagesOf(design).map { it.long("id") } == reordered }
        settle()

        // A blank page of the current one's size is added by the editor's page
        pages.requireView().findViewById<View>(R.id.bAdd).performClick()
        val editor = waitFor("the editor opened") { shadowOf(pages.requireActivity()).nextStartedActivity }
        assertEquals(DesignEditorActivity::class.java.name, editor.component!!.className)
        assertEquals("AppBridge.project.call('design', 'add', { 'page_number': 3, 'size' : {'width': 5.0, 'height': 7.0, 'unit': 'in'} });", editor.getStringExtra("argOnEditorLoadedJsStringToRun"))
    }

    // The page after the one deleted takes its place as the selected page
    @Test
    fun selectsTheNextPageAfterADelete() {
        val design = backend.design(backend.signIn(), "Party", pages = 4)
        val ids = pagesOf(design).map { it.long("id") }
        val pages = openPages()
        pages.select("3")
        pages.requireView().findViewById<View>(R.id.bDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the page deleted") { pagesOf(design).map { it.long("id") } == listOf(ids[0], ids[1], ids[3]) }
        settle()
        val selected = laidOutRows(pages.recyclerView).filter { it.findViewById<View>(R.id.ivSelected)?.visibility == View.VISIBLE }
        assertEquals(listOf("3"), selected.map { it.findViewById<TextView>(R.id.tvPage).text.toString() })
        assertEquals(ids[3], pages.items[pages.currentPage].id)
    }

    /** A page tapped in the page order: it is selected. */
    private fun PageOrder.select(page: String) = laidOutRows(recyclerView).first { it.findViewById<TextView>(R.id.tvPage)?.text?.toString() == page }.performClick().also { settle() }

    /** The standard sizes that Page resize of the page order lists for the only design's [page]; the rows by name. */
    private fun openSizes(page: String = "1"): Triple<PageOrder, ResizeActivity, (String) -> View> {
        // The settings the app loads at sign-in
        RuntimeEnvironment.getApplication().fetchConfig { }
        waitFor("the settings") { Dorderio.config != null }
        val pages = openPages().apply { if (page != "1") select(page) }
        assertTrue("the resize button shown", pages.requireView().findViewById<View>(R.id.bResize).isShown)
        pages.requireView().findViewById<View>(R.id.bResize).performClick()
        val resize = Robolectric.buildActivity(ResizeActivity::class.java, waitFor("the sizes opened") { shadowOf(pages.requireActivity()).nextStartedActivity }).setup().get()
        val sizes = waitFor("the standard sizes") { (resize.currentScreen as? FormatSelection)?.takeIf { !it.isLoading && it.items.isNotEmpty() } }
        return Triple(pages, resize) { text -> laidOutRows(sizes.recyclerView).first { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == text } }
    }

    @Test
    fun resizesAPageToAStandardSize() {
        val design = backend.design(backend.signIn(), "Party", pages = 2)
        val (pages, resize, row) = openSizes("2")
        fun PageOrder.size() = requireView().findViewById<TextView>(R.id.tvPageFormat).text.toString()
        assertEquals("Invitations - Invitation (5 × 7 in)", pages.size())
        val pagesScreen = pages.requireActivity()
        row("Print").performClick()
        row("A4 (210 × 297 mm)").performClick()
        waitFor("the page resized") { pagesOf(design)[1].str("unit") == "mm" }
        assertEquals(listOf("5", "7", "210", "297"), pagesOf(design).flatMap { listOf(it.str("width"), it.str("height")) })
        assertTrue(resize.isFinishing)

        // Back from the sizes on the projects list: the pages' screen closed, and the design's pages opened again have the new size
        assertTrue("the pages closed", pagesScreen.isFinishing)
        assertEquals("Print - A4 (210 × 297 mm)", openPages().apply { select("2") }.size())
    }

    // A page already of the size picked
    @Test
    fun asksBeforeResizingAPageToItsOwnSize() {
        val design = backend.design(backend.signIn(), "Party")
        // As a resize to A4 left it: a standard size, which no format of the company has
        pagesOf(design).single().apply { addProperty("width", 210); addProperty("height", 297); addProperty("unit", "mm"); addProperty("format_id", "0") }
        val (_, resize, row) = openSizes()
        row("Print").performClick()
        row("A4 (210 × 297 mm)").performClick()
        val question = waitFor("the question") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
        assertEquals("The design is already of this size…", question.findViewById<TextView>(android.R.id.message)!!.text.toString())
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(listOf("210", "297", "mm", "0"), pagesOf(design).single().let { listOf(it.str("width"), it.str("height"), it.str("unit"), it.str("format_id")) })
        assertFalse(resize.isFinishing)
    }

    @Test
    fun changesTheTemplateOfTheSelectedPage() {
        val design = backend.design(backend.signIn(), "Party", pages = 3)
        val ids = pagesOf(design).map { it.long("id") }
        val pages = openPages()
        laidOutRows(pages.recyclerView).first { it.findViewById<TextView>(R.id.tvPage)?.text?.toString() == "2" }.performClick()
        settle()
        pages.requireView().findViewById<View>(R.id.bChangeTemplate).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val picking = waitFor("the template picker") { shadowOf(pages.requireActivity()).nextStartedActivityForResult }
        val picker = Robolectric.buildActivity(PickTemplateActivity::class.java, picking.intent).setup().get()
        waitFor("the categories") { clickText(picker, "Invitations") }
        val templates = waitFor("templates listed") { allFragments(picker).filterIsInstance<Templates>().firstOrNull { it.isVisible && it.itemList.isNotEmpty() } }
        laidOutRows(templates.recyclerView).first().performClick()
        waitFor("the picker closed") { picker.isFinishing }

        // The second page has the template's page in its place, in the same design
        val now = pagesOf(design)
        assertEquals(listOf(ids[0], ids[2]), listOf(now[0].long("id"), now[2].long("id")))
        assertEquals(listOf(false, true, false), now.map { it.str("content").contains("Birthday party") })
        assertEquals(1, backend.store.designs.rows.size)
        shadowOf(pages.requireActivity()).receiveResult(picking.intent, Activity.RESULT_OK, null)
        assertTrue("the pages closed", pages.requireActivity().isFinishing)

        // The projects list's copy of the design holds the stored pages
        val projects = allFragments(home).filterIsInstance<UserProjects>().first { it.items.isNotEmpty() }
        waitFor("the list's design stored") { (projects.items.single() as Project).pages.map { it.id } == now.map { it.long("id") } }
    }
}
