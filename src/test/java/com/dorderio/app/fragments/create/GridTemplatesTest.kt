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
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** C2: on the Create screen, a size without templates of its own shows the photo-collage (grid) templates; laid out as rows. */
@RunWith(AppTestRunner::class)
class GridTemplatesTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun aSizeWithoutTemplatesListsCollages() {
        backend.signIn()
        val activity = Robolectric.buildActivity(PickTemplateActivity::class.java).setup().get()
        waitFor("the categories") { clickText(activity, "Invitations") }
        val tabs = waitFor("the sizes' tabs") { (allFragments(activity).firstOrNull { it.javaClass.simpleName == "Formats" }?.view as? android.view.ViewGroup)?.let { findTabs(it) } }
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.customView?.let { v -> "Photo card" in texts(v) } ?: (it.text == "Photo card") }.select()
        val grids = waitFor("the collages listed") { allFragments(activity).filterIsInstance<GridTemplates>().firstOrNull { it.isResumed && it.items.isNotEmpty() } }
        val rows = waitFor("the collages laid out") { laidOutRows(grids.recyclerView).takeIf { it.size > 1 } }

        assertEquals(grids.items.size.coerceAtMost(rows.size), rows.count { grids.recyclerView.getChildViewHolder(it) is GridTemplates.GridViewHolder })
    }

    private fun texts(v: android.view.View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    private fun findTabs(v: android.view.View): com.google.android.material.tabs.TabLayout? = v as? com.google.android.material.tabs.TabLayout
        ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findTabs(g.getChildAt(it)) } }
}
