package com.dorderio.app.activity.main

import android.widget.CheckBox
import android.widget.TextView
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.create.Create
import com.dorderio.app.fragments.create.FormatOrder
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.utilities.getCustomFormats
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.json.JSONObject
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.BottomTab
import com.dorderio.app.fragments.create.Formats
import app.picker.CreatePickerFragment
import com.dorderio.app.model.CreateFlow
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.fragments.Templates
import backend.objects
import backend.str
import org.robolectric.Shadows.shadowOf

/** My formats, from the home screen's Create tab, where a named custom size is added, then offered where designs are made. */
@RunWith(AppTestRunner::class)
class FormatOrderActivityTest {
    @get:Rule
    val backend = Backend()

    private lateinit var home: ActivityController<MainActivity>

    /** My formats, opened from the menu of the home screen's Create tab as a signed-in user opens it; [home] stays behind it. */
    private fun myFormats(): Pair<FormatOrderActivity, FormatOrder> {
        backend.signIn()
        home = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor("the create tab") { allFragments(home.get()).filterIsInstance<Create>().firstOrNull { it.isVisible } }
        shadowOf(home.get()).clickMenuItem(R.id.myFormats)
        val activity = Robolectric.buildActivity(FormatOrderActivity::class.java, waitFor("my formats opened") { shadowOf(home.get()).nextStartedActivity }).setup().get()
        home.pause().stop()
        return activity to waitFor("the formats listed") { allFragments(activity).filterIsInstance<FormatOrder>().firstOrNull { !it.isLoading && it.items.isNotEmpty() } }
    }

    /** Adds a format named [name] of [width] by [height] in the unit of the [unit]th button. */
    private fun FormatOrderActivity.add(unit: Int, name: String, width: String, height: String) {
        unitToggleGroup().let { it.check(it.getChildAt(unit).id) }
        nameField().setText(name)
        widthField().setText(width)
        heightField().setText(height)
        createButton().performClick()
        settle()
    }

    @Test
    fun addsANamedCustomSizeToMyFormats() {
        val (activity, formats) = myFormats()
        fun names() = laidOutRows(formats.recyclerView).mapNotNull { it.findViewById<TextView>(R.id.tvName)?.text?.toString() }
        assertEquals(listOf("Social media", "Print", "Invitations"), names())

        activity.add(0, "Banner", "1500", "500")

        assertEquals(listOf("Banner" to "1500.0x500.0px"), getCustomFormats().map { it.name to "${it.width}x${it.height}${it.unit}" })
        assertEquals(listOf("Custom", "Banner (1500 × 500 px)", "Social media", "Print", "Invitations"), names())

        // Unchecking the open section unchecks the format shown under it, and the rows stay as they were
        fun box(name: String) = laidOutRows(formats.recyclerView).first { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == name }.findViewById<CheckBox>(R.id.cbActive)
        box("Custom").performClick()
        settle()
        assertEquals(listOf("Custom", "Banner (1500 × 500 px)", "Social media", "Print", "Invitations"), names())
        assertEquals(listOf(false, false), listOf("Custom", "Banner (1500 × 500 px)").map { box(it).isChecked })
    }

    @Test
    fun offersMyFormatsWhereADesignIsCreated() {
        myFormats().first.add(2, "Roll-up banner", "85", "120")

        // Back on the home screen, its Create tab has a page of the user's formats
        val home = this.home.restart().resume().get()
        val create = waitFor("the create tab") { allFragments(home).filterIsInstance<Create>().firstOrNull { it.isVisible } }
        val tabs = create.requireView().findViewById<TabLayout>(R.id.tl)
        waitFor("the tabs") { (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() } == listOf("custom", "invitations") }
        val mine = waitFor("my formats' page") { allFragments(home).filterIsInstance<Formats>().firstOrNull { it.arguments?.getString("item") == "CUSTOM_FORMATS" } }
        val sizeTabs = mine.requireView().findViewById<TabLayout>(R.id.tl)
        assertEquals(listOf("roll-up banner"), (0 until sizeTabs.tabCount).map { sizeTabs.getTabAt(it)!!.text.toString() })

        // The home button's Print list offers it, and it leads to the templates of its size
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(BottomTab.PROJECTS.index).performClick()
        settle()
        home.findViewById<FloatingActionButton>(R.id.bAddMain).performClick()
        val picker = waitFor("the create picker") { allFragments(home).filterIsInstance<CreatePickerFragment>().firstOrNull { it.isResumed } }
        laidOutRows(picker.recyclerView)[picker.items.indexOf(CreateFlow.PRINT)].performClick()
        val sizes = Robolectric.buildActivity(FormatSelectionActivity::class.java, waitFor("the sizes opened") { shadowOf(home).nextStartedActivity }).setup().get()
        fun text(row: android.view.View) = ((row as? TextView) ?: row.findViewById(R.id.tvName))?.text?.toString()
        val banner = waitFor("my format listed") { laidOutRows(sizes.recyclerView).firstOrNull { text(it)?.startsWith("Roll-up banner") == true } }
        assertEquals(listOf("Custom format", "Custom", "Roll-up banner"), laidOutRows(sizes.recyclerView).take(3).map { text(it) })
        banner.performClick()
        val templates = waitFor("the templates of its size") { shadowOf(sizes).nextStartedActivity }
        assertEquals(listOf(85.0, 120.0, "cm"), JSONObject(templates.getStringExtra("argLayoutFormat")!!).let { listOf(it.getDouble("width"), it.getDouble("height"), it.getString("unit")) })

        // The first template picked makes a design of its size, stored so and handed to the editor
        val pick = Robolectric.buildActivity(PickTemplateActivity::class.java, templates).setup().get()
        val list = waitFor("its templates") { allFragments(pick).filterIsInstance<Templates>().firstOrNull { it.isResumed && it.items.isNotEmpty() } }
        laidOutRows(list.recyclerView)[0].performClick()
        val editor = waitFor("the editor opened") { shadowOf(pick).nextStartedActivity }
        val design = synchronized(backend.store) { backend.store.designs.rows.values.single() }
        assertEquals(listOf(85.0, 120.0, "cm"), design.get("pages").objects().map { listOf(it.get("width").asDouble, it.get("height").asDouble, it.str("unit")) }.distinct().single())
        assertEquals(listOf(85.0, 120.0, "cm"), JSONObject(editor.getStringExtra("argProject")!!).getJSONArray("pages").getJSONObject(0).let { listOf(it.getDouble("width"), it.getDouble("height"), it.getString("unit")) })
    }
}
