package com.dorderio.app.fragments.library

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.display.PreferencesKt
import android.view.ViewGroup
import android.widget.TextView
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.activity.SetupBrandKitActivity
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.allFragments
import com.dorderio.app.clickPopupMenuItem
import com.dorderio.app.laidOutRows
import com.dorderio.app.model.Cache
import com.dorderio.app.waitFor
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The brand-kit set-up as the app opens it after a purchase, on to its last page, the library, where
 * the card [card] is tapped ([onPage] is run on each page before it is left); returns the brand-kit screen that opens, once it has loaded.
 */
internal inline fun <reified F : ScreenFragment> openFromLibraryPage(card: Int, onPage: (SetupBrandKitActivity, Int) -> Unit = { _, _ -> }): F {
    val activity = Robolectric.buildActivity(SetupBrandKitActivity::class.java).setup().get()
    repeat(3) {
        val page = waitFor("set-up page ${it + 1}") { activity.currentPage == it && activity.findViewById<View>(R.id.bNext)?.isShown == true }
        onPage(activity, it)
        activity.findViewById<View>(R.id.bNext).performClick()
    }
    waitFor("the library page") { activity.findViewById<View>(card)?.isShown == true }.let { activity.findViewById<View>(card).performClick() }
    return waitFor("the brand-kit screen") { allFragments(activity).filterIsInstance<F>().firstOrNull { it.isVisible && !(it as BrandKitElements<*>).isLoading } }
}

/** Palettes made on the brand kit's colour page as the library page opens it, with their colours, are stored joined and laid out. */
@RunWith(AppTestRunner::class)
class BrandKitColorsTest {
    @get:Rule
    val backend = Backend()

    @Before
    fun signIn() {
        backend.signIn("email" to "brand@example.com", "first_name" to "Bo", "hash" to "h1", "validated" to true, "details" to emptyList<Any>())
        // The library bought, as a purchase would leave it; the brand kit needs it.
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
    }

    private fun BrandKitColors.pick(color: Int) {
        val picker = shadowOf(requireActivity()).nextStartedActivityForResult
        assertEquals(ColorPickerActivity::class.java.name, picker.intent.component!!.className)
        shadowOf(requireActivity()).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("item", color))
    }

    private fun rowsOf(colors: BrandKitColors) = laidOutRows(colors.recyclerView)

    @Test
    fun makesPalettesOfColours() {
        var colors = openFromLibraryPage<BrandKitColors>(R.id.bAddColors)
        for ((name, codes) in listOf("Spring" to listOf(0x33AA55, 0x2288EE), "Autumn" to listOf(0xCC5500, 0x884411))) {
            rowsOf(colors).first { it.findViewById<View>(R.id.bAddPalette) != null }.findViewById<View>(R.id.bAddPalette).performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(android.R.id.input)!!.setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The first colour is picked as the palette is made, the next one from the palette's + button.
            waitFor("the palette $name") { shadowOf(colors.requireActivity()).peekNextStartedActivityForResult() }
            colors.pick(codes[0])
            waitFor("the first colour of $name") { backend.store.assets.rows.values.count { it.get("kind").asString == "colors" } % 2 == 1 }
            val section = waitFor("$name's + button") { rowsOf(colors).firstOrNull { row -> row.findViewById<View>(R.id.bAdd)?.isShown == true &&
                (colors.recyclerView.getChildViewHolder(row) as? BrandKitColors.PaletteViewHolder)?.let { colors.items[it.dataPosition].name } == name } }
            section.findViewById<View>(R.id.bAdd).performClick()
            colors.pick(codes[1])
            waitFor("the second colour of $name") { backend.store.assets.rows.values.count { it.get("kind").asString == "colors" } % 2 == 0 }
        }

        // Each palette's two colours are stored in it, and the list lays out both palettes with their colours.
        val palettes = backend.store.assets.rows.values.filter { it.get("kind").asString == "palettes" }
        assertEquals(setOf("Spring", "Autumn"), palettes.map { it.getAsJsonObject("data").get("name").asString }.toSet())
        for (palette in palettes)
            assertEquals(2, backend.store.assets.rows.values.count { it.get("kind").asString == "colors" && it.getAsJsonObject("data").get("palette")?.asLong == palette.get("id").asLong })
        val rows = waitFor("the four colours laid out") { rowsOf(colors).takeIf { r -> r.count { colors.recyclerView.getChildViewHolder(it) is BrandKitColors.CircleViewHolder } == 4 } }
        assertEquals(setOf("Autumn", "Spring"), rows.mapNotNull { (colors.recyclerView.getChildViewHolder(it) as? BrandKitColors.PaletteViewHolder)?.let { h -> colors.items[h.dataPosition].name } }.toSet())

        // A colour removed through its menu is gone from the backend.
        rows.first { colors.recyclerView.getChildViewHolder(it) is BrandKitColors.CircleViewHolder }.performClick()
        clickPopupMenuItem(colors.getString(R.string.remove))
        waitFor("the colour removed") { backend.store.assets.rows.values.count { it.get("kind").asString == "colors" } == 3 }

        // Opened again with nothing cached, as after a restart: both palettes and the three colours are listed.
        colors.requireActivity().finish()
        Cache.userBrandKitColors = null
        Cache.userBrandKitPalettes = null
        colors = openFromLibraryPage(R.id.bAddColors)
        waitFor("the three colours laid out again") { rowsOf(colors).count { colors.recyclerView.getChildViewHolder(it) is BrandKitColors.CircleViewHolder } == 3 }
        assertEquals(2, rowsOf(colors).count { colors.recyclerView.getChildViewHolder(it) is BrandKitColors.PaletteViewHolder })
    }

    /** On the brand-assets tab: colours added with a palette's + button are stored in that palette and laid out in its row. */
    @Test
    fun addsColoursToAPaletteWithItsAddButton() {
        backend.signIn("email" to "harvest@example.com", "roles" to listOf("ROLE_USER", "ROLE_BUSINESS"))
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(BottomTab.tabs.indexOf(BottomTab.BRAND_ASSETS))
        val kit = waitFor("the brand kit page") { allFragments(home).filterIsInstance<BrandKit>().firstOrNull { it.isVisible } }
        fun section() = laidOutRows(kit.recyclerView).firstNotNullOfOrNull { kit.recyclerView.getChildViewHolder(it) as? BrandKitElementsWithPlaceholders<*>.PalettesViewHolder }
        fun row(name: String) = section()?.container?.let { c -> (0 until c.childCount).map { c.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tvName)?.text == name } }
        waitFor("the palettes section") { section()?.container?.findViewById<View>(R.id.bAddPalette) }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("Harvest Market")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val palette = waitFor("the palette stored") { synchronized(backend.store) { backend.store.assets.rows.values.firstOrNull { it.get("kind").asString == "palettes" } } }

        for (color in listOf(0xCC6600, 0x557722)) {
            waitFor("the palette's + button") { row("Harvest Market")?.findViewById<View>(R.id.bAdd)?.takeIf { it.isShown } }.performClick()
            val picker = shadowOf(home).nextStartedActivityForResult
            assertEquals(ColorPickerActivity::class.java.name, picker.intent.component!!.className)
            shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putExtra("item", color))
            waitFor("the colour stored") { synchronized(backend.store) { backend.store.assets.rows.values.filter { it.get("kind").asString == "colors" } }.takeIf { it.isNotEmpty() && it.size % 2 == (if (color == 0xCC6600) 1 else 0) } }
        }
        val colors = synchronized(backend.store) { backend.store.assets.rows.values.filter { it.get("kind").asString == "colors" } }
        assertEquals(listOf(palette.get("id").asLong, palette.get("id").asLong), colors.map { it.getAsJsonObject("data").get("palette")?.asLong })
        waitFor("both colours in the palette's row") { row("Harvest Market")?.findViewById<ViewGroup>(R.id.llColors)?.takeIf { it.childCount == 2 } }
        assertEquals(0, row(kit.getString(R.string.colors))?.findViewById<ViewGroup>(R.id.llColors)?.childCount ?: 0)
    }
}
