package com.dorderio.app.fragments.library

import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.display.PreferencesKt
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import backend.objects
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

/**
 * The brand fields filled, listed and changed from the brand kit's text page as the library page
 * opens it; the company name on the set-up's company page before it.
 */
@RunWith(AppTestRunner::class)
class BrandKitFieldsTest {
    @get:Rule
    val backend = Backend()

    /** The shown field rows of [texts]: title to value. */
    private fun fields(texts: BrandKitTexts): Map<String, ViewGroup> {
        fun find(v: View): List<ViewGroup> = if (v is ViewGroup && v.isShown && v.findViewById<View>(R.id.tvContent) != null && v.findViewById<View>(R.id.tvTitle)?.parent == v) listOf(v)
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { find(g.getChildAt(it)) } } ?: emptyList()
        return laidOutRows(texts.recyclerView).flatMap(::find).associateBy { it.findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    /** Types [value] into the field dialog shown and confirms it. */
    private fun enter(value: String) {
        val dialog = waitFor("the field's dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.findViewById<View>(R.id.llContent) != null } }
        (dialog.findViewById<ViewGroup>(R.id.llContent)!!.getChildAt(0) as TextInputLayout).editText!!.setText(value)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test
    fun fillsListsAndChangesBrandFields() {
        val user = backend.signIn("email" to "brand@example.com", "first_name" to "Bo")
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        fun detail(type: String) = synchronized(backend.store) { user.get("details").objects().firstOrNull { it.str("type") == type }?.str("content") }

        // The company name is filled on the set-up's company page, on the way to the library page.
        val texts = openFromLibraryPage<BrandKitTexts>(R.id.bAddText) { activity, page -> if (page == 2) activity.findViewById<EditText>(R.id.etCompanyName).setText("Bo's Bakery") }
        waitFor("the company name stored") { detail("company_name") == "Bo's Bakery" }

        // The text page's empty row offers the brand fields to fill (its more button): the phone number is filled.
        waitFor("the empty row") { laidOutRows(texts.recyclerView).firstNotNullOfOrNull { it.findViewById<View>(R.id.bMore)?.takeIf(View::isShown) } }.performClick()
        val fieldList = waitFor("the fields screen") { allFragments(texts.requireActivity()).filterIsInstance<BrandKitFields>().firstOrNull { it.isVisible } }
        val phone = texts.getString(R.string.phone_number)
        val offered = waitFor("the fields offered") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView?.adapter != null }?.listView }
        offered.performItemClick(null, (0 until offered.adapter.count).first { offered.adapter.getItem(it).toString() == phone }, 0)
        enter("+15550100")
        waitFor("the phone number stored") { detail("phone") == "+15550100" }
        waitFor("the phone number listed") { laidOutRows(fieldList.recyclerView).any { it.findViewById<TextView>(R.id.tvTitle)?.text == phone && it.findViewById<TextView>(R.id.tvContent).text == "+15550100" } }

        // The set-up opened again shows the company name, changed there, and the text page lists the
        // phone number among its fields, changed with a long press.
        val again = openFromLibraryPage<BrandKitTexts>(R.id.bAddText) { activity, page ->
            if (page == 2) activity.findViewById<EditText>(R.id.etCompanyName).run { assertEquals("Bo's Bakery", text.toString()); setText("Bo's Bread") }
        }
        waitFor("the company name changed") { detail("company_name") == "Bo's Bread" }
        waitFor("the phone field laid out") { fields(again)[phone]?.takeIf { it.findViewById<TextView>(R.id.tvContent).text.toString() == "+15550100" } }.performLongClick()
        enter("+15550199")
        waitFor("the new number stored") { detail("phone") == "+15550199" }
        waitFor("the new number shown") { fields(again)[phone]?.findViewById<TextView>(R.id.tvContent)?.text?.toString() == "+15550199" }
    }

    /** From home's brand-assets tab: the fields screen opened from the text page, and Back. */
    @Test
    fun backFromTheFieldsScreenLeadsToTheTextPage() {
        backend.signIn("roles" to listOf("ROLE_USER", "ROLE_BUSINESS"))
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(BottomTab.tabs.indexOf(BottomTab.BRAND_ASSETS))
        val assets = waitFor("the brand-assets tab") { allFragments(home).filterIsInstance<BrandAssets>().firstOrNull { it.isVisible } }
        val pager = assets.viewPager
        fun texts() = allFragments(home).filterIsInstance<BrandKitTexts>().firstOrNull { it.isVisible && it.userVisibleHint }
        val page = waitFor("the text page") { pager.currentItem = (pager.currentItem + 1) % pager.adapter!!.count; texts() }
        waitFor("its folders row") { laidOutRows(page.recyclerView); allFragments(home).any { it is BrandKitFolders && it.isResumed } }
        waitFor("the empty row") { laidOutRows(page.recyclerView).firstNotNullOfOrNull { it.findViewById<View>(R.id.bMore)?.takeIf(View::isShown) } }.performClick()
        waitFor("the fields screen") { allFragments(home).filterIsInstance<BrandKitFields>().firstOrNull { it.isVisible } }
        ShadowDialog.getLatestDialog()?.dismiss()
        // Back brings the tab again with its pages, whose folders rows were taken out with them.
        home.onBackPressed()
        val again = waitFor("the text page again") { texts() }
        // Its folders row holds the folders list again, laid out with its rows.
        waitFor("the folders row with its list") {
            val row = laidOutRows(again.recyclerView).firstOrNull { again.recyclerView.getChildViewHolder(it) is BrandKitElements<*>.FolderViewHolder } as? ViewGroup
            val folders = again.childFragmentManager.fragments.filterIsInstance<BrandKitFolders>().firstOrNull { it.isResumed }
            folders != null && row != null && row.isShown && folders.view?.parent === row.findViewById<View>(R.id.foldersContainer) && folders.recyclerView.height > 0 && folders.recyclerView.childCount > 0
        }
    }
}
