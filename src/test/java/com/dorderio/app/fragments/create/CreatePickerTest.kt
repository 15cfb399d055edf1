package com.dorderio.app.fragments.create

import android.Manifest
import android.content.DialogInterface
import android.view.MotionEvent
import android.widget.TextView
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.picker.CreatePickerFragment
import app.picker.FilePickerFragment
import app.picker.VideoPartOptionsFragment
import app.search.CustomFormatDialog
import backend.str
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.FormatSelectionActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.model.Cache
import com.dorderio.app.model.CreateFlow
import com.dorderio.app.settle
import com.dorderio.core.util.getTextInputLayout
import com.dorderio.app.waitFor
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.invitations.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The create picker on the home screen's button and the blank designs of a chosen size it leads to. */
@RunWith(AppTestRunner::class)
class CreatePickerTest {
    @get:Rule
    val backend = Backend()

    /** The home screen on its projects tab, as a signed-in user opens it. */
    private fun projectsTab(): MainActivity {
        backend.signIn()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(BottomTab.PROJECTS.index).performClick()
        settle()
        return home
    }

    /** Taps the home screen's button, then [flow] in the picker it opens. */
    private fun MainActivity.create(flow: CreateFlow) {
        findViewById<FloatingActionButton>(R.id.bAddMain).performClick()
        val picker = waitFor("the create picker") { allFragments(this).filterIsInstance<CreatePickerFragment>().firstOrNull { it.isResumed } }
        laidOutRows(picker.recyclerView)[picker.items.indexOf(flow)].performClick()
        settle()
    }

    @Test
    fun eachChoiceOfTheCreatePickerOpensItsFlow() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = projectsTab()
        home.findViewById<FloatingActionButton>(R.id.bAddMain).performClick()
        val picker = waitFor("the create picker") { allFragments(home).filterIsInstance<CreatePickerFragment>().firstOrNull { it.isResumed } }
        assertEquals(listOf("Social", "Print", "Video", "Import and edit", "Convert file", "Add folder"),
            laidOutRows(picker.recyclerView).map { it.findViewById<TextView>(R.id.tvTitle).text.toString() })
        picker.dismiss()
        settle()

        home.create(CreateFlow.SOCIAL)
        assertEquals(listOf("px"), shadowOf(home).nextStartedActivity.getStringArrayExtra("UNITS")!!.toList())
        home.create(CreateFlow.PRINT)
        assertEquals(listOf("cm", "mm", "in"), shadowOf(home).nextStartedActivity.getStringArrayExtra("UNITS")!!.toList())
        for ((flow, dialog) in listOf(CreateFlow.VIDEO to VideoPartOptionsFragment::class.java, CreateFlow.ADD_PDF to FilePickerFragment::class.java)) {
            home.create(flow)
            (waitFor("$flow's dialog") { allFragments(home).firstOrNull { dialog.isInstance(it) && it.isResumed } } as DialogScreenFragment).dismiss()
            settle()
        }
        home.create(CreateFlow.ADD_FOLDER)
        val name = ShadowDialog.getLatestDialog() as AlertDialog
        name.findViewById<EditText>(android.R.id.input)!!.setText("Weddings")
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the folder stored") { backend.store.folders.rows.values.any { it.str("name") == "Weddings" } }
        home.create(CreateFlow.CONVERT)
        waitFor("the convert screen") { home.currentScreen?.screen == Screen.CONVERT }
    }

    @Test
    fun aPrintSizeMakesABlankDesignOnceItsUnitAllowsIt() {
        val home = projectsTab()
        home.create(CreateFlow.PRINT)
        val sizes = Robolectric.buildActivity(FormatSelectionActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val custom = waitFor("the sizes loaded") { laidOutRows(sizes.recyclerView).firstOrNull()?.takeIf { Cache.teams.isNotEmpty() } } as TextView
        assertEquals("Custom format", custom.text.toString())
        custom.performClick()
        val dialog = waitFor("the custom size") { allFragments(sizes).filterIsInstance<CustomFormatDialog>().firstOrNull { it.isResumed } }
        val units = dialog.unitToggleGroup()!!
        assertEquals(listOf("px", "mm", "cm", "in"), (0 until units.childCount).map { (units.getChildAt(it) as TextView).text.toString().lowercase() })
        assertEquals("a US device's unit", units.getChildAt(3).id, units.checkedButtonId)
        units.getChildAt(2).performClick()

        dialog.widthField()!!.setText("0.5")
        dialog.heightField()!!.setText("15")
        dialog.createButton()!!.performClick()
        assertEquals("The minimum allowed width is 1 cm", dialog.widthField()!!.getTextInputLayout()!!.error.toString())
        assertTrue(backend.store.designs.rows.isEmpty())

        // A common paper size fills in its size and unit
        dialog.paperSizeDropDown()!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val paperSizes = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("A4 (210 × 297 mm)", paperSizes.listView.adapter.getItem(0).toString())
        paperSizes.listView.performItemClick(null, 0, 0)
        dialog.createButton()!!.performClick()

        val editor = waitFor("the editor opened") { shadowOf(sizes).nextStartedActivity }
        assertEquals(DesignEditorActivity::class.java.name, editor.component!!.className)
        val page = backend.store.designs.rows.values.single().getAsJsonArray("pages").single().asJsonObject
        assertEquals(listOf("210", "297", "mm"), listOf(page.str("width"), page.str("height"), page.str("unit")))
    }
}
