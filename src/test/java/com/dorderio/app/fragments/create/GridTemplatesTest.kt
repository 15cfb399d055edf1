package com.dorderio.app.fragments.create

import android.widget.TextView
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.allFragments
import com.dorderio.app.clickText
import com.dorderio.app.fragments.GridTemplates
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import android.net.Uri
import android.view.View
import android.webkit.WebView
import app.model.GridArrangement
import backend.long
import backend.objects
import backend.str
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.invitations.R
import java.io.File
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** On the Create screen, a size without templates of its own shows the photo-collage (grid) templates, laid out as rows; one picked opens a design of the size in the editor with its grid. */
@RunWith(AppTestRunner::class)
class GridTemplatesTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun aSizeWithoutTemplatesListsCollagesAndOnePickedOpensInTheEditor() {
        backend.signIn()
        val activity = Robolectric.buildActivity(PickTemplateActivity::class.java).setup().get()
        waitFor("the categories") { clickText(activity, "Invitations") }
        val tabs = waitFor("the sizes' tabs") { (allFragments(activity).firstOrNull { it.javaClass.simpleName == "Formats" }?.view as? android.view.ViewGroup)?.let { findTabs(it) } }
        waitFor("the sizes' tabs shown") { tabs.tabCount > 0 && tabs.visibility == View.VISIBLE }
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.customView?.let { v -> "Photo card" in texts(v) } ?: (it.text == "Photo card") }.select()
        val grids = waitFor("the collages listed") { allFragments(activity).filterIsInstance<GridTemplates>().firstOrNull { it.isResumed && it.items.isNotEmpty() } }
        val rows = waitFor("the collages laid out") { laidOutRows(grids.recyclerView).takeIf { it.size > 1 } }

        assertEquals(grids.items.size.coerceAtMost(rows.size), rows.count { grids.recyclerView.getChildViewHolder(it) is GridTemplates.GridViewHolder })

        val grid = grids.items[grids.recyclerView.getChildAdapterPosition(rows[1])] as GridArrangement
        // Robolectric's web view is measured but takes no frame in layout (WebView.setFrame goes to its engine, absent here): it is given its measured size, as a device lays it out
        rows[1].findViewById<View>(R.id.wvTemplate)!!.run { ReflectionHelpers.setField(this, "mRight", measuredWidth); ReflectionHelpers.setField(this, "mBottom", measuredHeight) }
        rows[1].performClick()
        val started = waitFor("the editor") { shadowOf(activity).nextStartedActivity }
        val design = synchronized(backend.store) { backend.store.designs.rows.values.single() }
        val page = design.get("pages").objects().single()
        assertEquals(listOf(grids.format!!.id, grids.format!!.width.toDouble(), grids.format!!.height.toDouble()),
            listOf(design.long("format"), page.get("width").asDouble, page.get("height").asDouble))
        assertEquals(design.str("encoded_id"), started.getStringExtra("argProjectId"))
        // The collage's preview, drawn from its row, shows while the design loads
        assertTrue(File(Uri.parse(started.getStringExtra("argPreviewUrl")).path!!).length() > 0)
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, started).setup().get()
        val editorPage = shadowOf(editor.findViewById<WebView>(R.id.webView))
        val url = Uri.parse(waitFor("the editor's page") { editorPage.lastLoadedUrl })
        assertEquals(grid.arrangement.toString(), JSONObject(url.getQueryParameter("params")!!).getJSONObject("grid").toString())
    }

    private fun texts(v: android.view.View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    private fun findTabs(v: android.view.View): com.google.android.material.tabs.TabLayout? = v as? com.google.android.material.tabs.TabLayout
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findTabs(g.getChildAt(it)) } }
}
