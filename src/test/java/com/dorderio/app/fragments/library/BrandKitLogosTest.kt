package com.dorderio.app.fragments.library

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.display.PreferencesKt
import backend.long
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.clickPopupMenuItem
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import app.editor.NestedScrollRecyclerFragment
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A logo added on the brand kit's logo page as the library page opens it, from the photo picker, then renamed on its own row and removed. */
@RunWith(AppTestRunner::class)
class BrandKitLogosTest {
    @get:Rule
    val backend = Backend()

    private fun logos() = synchronized(backend.store) { backend.store.assets.rows.values.filter { it.get("kind").asString == "logos" } }

    private fun logoRows(page: BrandKitLogos) = laidOutRows(page.recyclerView).filter { page.recyclerView.getChildViewHolder(it) is BrandKitLogos.ViewHolder }

    @Test
    fun addsRenamesAndRemovesALogo() {
        val user = backend.signIn("email" to "brand@example.com", "first_name" to "Bo", "details" to emptyList<Any>(), "roles" to listOf("ROLE_USER", "ROLE_BUSINESS"))
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        synchronized(backend.store) { backend.store.photos.add(obj("user" to user.long("id"), "url" to "https://s3.amazonaws.com/bucket/mark.png", "width" to 40, "height" to 30, "create_date" to 1)) }

        val page = openFromLibraryPage<BrandKitLogos>(R.id.bAddLogos)
        // The add row leads the logos (view type 22 here: add logos, not a section of palettes).
        val add = waitFor("the add row") { laidOutRows(page.recyclerView).firstOrNull { page.recyclerView.getChildViewHolder(it) is BrandKitElements<*>.AddViewHolder } }
        assertEquals(page.getString(R.string.add_new), add.findViewById<TextView>(R.id.tvLabel).text.toString())
        add.performClick()
        val pickerIntent = waitFor("the photo picker") { shadowOf(page.requireActivity()).nextStartedActivity }
        assertEquals(PhotoPickerActivity::class.java.name, pickerIntent.component!!.className)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, pickerIntent).setup().get()
        val tabs = picker.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "previously uploaded" }.select()
        val uploaded = waitFor("the uploaded photos") { picker.supportFragmentManager.fragments.filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.isResumed && it.userVisibleHint && it.items.isNotEmpty() } }
        laidOutRows(uploaded.recyclerView as RecyclerView).first().performClick()

        val logo = waitFor("the logo stored") { logos().singleOrNull() }
        val row = waitFor("the logo's row") { laidOutRows(page.recyclerView).firstOrNull { page.recyclerView.getChildViewHolder(it) is BrandKitLogos.ViewHolder } }

        // Renamed from its row's menu
        row.findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(page.getString(R.string.add_name))
        // The row's own name field takes the name (two rows lead the logos), sent when it loses focus.
        val field = waitFor("the row's name field in edit") { logoRows(page).singleOrNull()?.findViewById<EditText>(R.id.etName)?.takeIf { it.hasFocus() } }
        field.setText("Mark")
        field.clearFocus()
        waitFor("the name stored") { synchronized(backend.store) { logo.getAsJsonObject("data")?.get("name")?.asString == "Mark" } }
        waitFor("the name shown") { laidOutRows(page.recyclerView).any { it.findViewById<TextView>(R.id.etName)?.text?.toString() == "Mark" } }

        // On a new home, the brand kit page's Logos section shows the logo's thumbnail.
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem = BottomTab.BRAND_ASSETS.index
        val kit = waitFor("the brand kit page") { allFragments(home).filterIsInstance<BrandKit>().firstOrNull { it.isVisible } }
        val thumbnail = waitFor("the logo's thumbnail") { laidOutRows(kit.recyclerView).mapNotNull { (kit.recyclerView.getChildViewHolder(it) as? BrandKitElementsWithPlaceholders<*>.LogosOrIconsViewHolder)?.container }
            .singleOrNull()?.takeIf { it.childCount == 1 }?.getChildAt(0) }
        assertEquals("Mark", thumbnail.findViewById<TextView>(R.id.tvName).text.toString())
        home.finish()

        // Removed from its row's menu
        laidOutRows(page.recyclerView).first { page.recyclerView.getChildViewHolder(it) is BrandKitLogos.ViewHolder }.findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(page.getString(R.string.remove))
        waitFor("the logo removed") { logos().isEmpty() && laidOutRows(page.recyclerView).none { page.recyclerView.getChildViewHolder(it) is BrandKitLogos.ViewHolder } }
    }
}
