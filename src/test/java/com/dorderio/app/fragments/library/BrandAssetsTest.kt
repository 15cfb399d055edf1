package com.dorderio.app.fragments.library

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.app.AlertDialog
import app.display.PreferencesKt
import backend.long
import backend.membershipOf
import backend.obj
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.app.utilities.setActiveCompany
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Home's brand-assets tab lays out the brand kit's sections, with the palettes and the logo the backend holds, and they settle. */
@RunWith(AppTestRunner::class)
class BrandAssetsTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun theBrandAssetsTabShowsTheBrandKit() {
        val user = backend.signIn("roles" to listOf("ROLE_USER", "ROLE_BUSINESS"))
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        val owner = "library:1:${user.get("id").asLong}"
        synchronized(backend.store) {
            val palette = backend.store.assets.add(obj("owner" to owner, "kind" to "palettes", "type" to "palette", "data" to obj("name" to "Harbour")))
            palette.getAsJsonObject("data").addProperty("id", palette.get("id").asLong)
            for (code in listOf(0x993300, 0x336699))
                backend.store.assets.add(obj("owner" to owner, "kind" to "colors", "type" to "color", "data" to obj("color_code" to code, "palette" to palette.get("id").asLong)))
            backend.store.assets.add(obj("owner" to owner, "kind" to "fonts", "type" to "Font", "data" to obj("name" to "DejaVu Serif", "family" to "DejaVu Serif",
                "sources" to listOf(obj("source" to "https://static.example/assets/fonts/DejaVuSerif.ttf", "variant" to "regular", "type" to "ttf")))))
            backend.store.assets.add(obj("owner" to owner, "kind" to "logos", "type" to "logo", "order" to 1,
                "data" to obj("name" to "Kiln Lane mark", "type" to 1, "source" to "https://s3.amazonaws.com/bucket/mark.png")))
        }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(BottomTab.tabs.indexOf(BottomTab.BRAND_ASSETS))

        // The brand kit page: the palettes section, with the palette and its two colours, above the fonts.
        val kit = waitFor("the brand kit page") { allFragments(activity).filterIsInstance<BrandKit>().firstOrNull { it.isVisible } }
        val palettes = waitFor("the palettes section") { laidOutRows(kit.recyclerView).firstOrNull { row ->
            (kit.recyclerView.getChildViewHolder(row) as? BrandKitElementsWithPlaceholders<*>.PalettesViewHolder)?.container?.let { it.childCount > 1 } == true } }
        val holder = kit.recyclerView.getChildViewHolder(palettes) as BrandKitElementsWithPlaceholders<*>.PalettesViewHolder
        val harbour = (0 until holder.container.childCount).map { holder.container.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvName)?.text == "Harbour" }
        assertTrue(harbour.isShown)
        assertTrue(harbour.findViewById<android.view.ViewGroup>(R.id.llColors).childCount == 2)
        settlesShowingTheLogoAndFont(kit)

        // After the Create tab and back, a new page with the fonts cached shows the logo and the font, and settles again.
        val tabs = activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation)
        tabs.setCurrentItem(BottomTab.CREATE.index)
        settle()
        tabs.setCurrentItem(BottomTab.BRAND_ASSETS.index)
        settlesShowingTheLogoAndFont(waitFor("the brand kit page again") { allFragments(activity).filterIsInstance<BrandKit>().firstOrNull { it.isVisible } })
    }

    /** The Logos section of [kit] shows the logo by name, the fonts section the font, and over 3 s the list is not told again that its data changed. */
    private fun settlesShowingTheLogoAndFont(kit: BrandKit) {
        fun logoShown() = laidOutRows(kit.recyclerView).mapNotNull { (kit.recyclerView.getChildViewHolder(it) as? BrandKitElementsWithPlaceholders<*>.LogosOrIconsViewHolder)?.container }
            .singleOrNull()?.takeIf { it.childCount == 1 }?.getChildAt(0)?.findViewById<TextView>(R.id.tvName)?.text?.toString() == "Kiln Lane mark"
        waitFor("the logo shown") { logoShown() }
        settle(1000)
        var changes = 0
        kit.recyclerView.adapter!!.registerAdapterDataObserver(object : androidx.recyclerview.widget.RecyclerView.AdapterDataObserver() { override fun onChanged() { changes++ } })
        settle(3000)
        assertEquals(0, changes)
        assertTrue(logoShown())
        assertEquals(listOf("DejaVu Serif"), laidOutRows(kit.recyclerView).mapNotNull { (kit.recyclerView.getChildViewHolder(it) as? BrandKit.ViewHolder)?.tvFontFamily?.text?.toString() })
    }

    /** Two palettes added in a row with the palettes section's add button are stored with orders one above the other, and laid out by name. */
    @Test
    fun addsTwoPalettesInARow() {
        val user = backend.signIn("roles" to listOf("ROLE_USER", "ROLE_BUSINESS"))
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        synchronized(backend.store) {
            val palette = backend.store.assets.add(obj("owner" to "library:1:${user.long("id")}", "kind" to "palettes", "type" to "palette", "order" to 1, "data" to obj("name" to "Harbour")))
            palette.getAsJsonObject("data").addProperty("id", palette.long("id"))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(BottomTab.tabs.indexOf(BottomTab.BRAND_ASSETS))
        val kit = waitFor("the brand kit page") { allFragments(activity).filterIsInstance<BrandKit>().firstOrNull { it.isVisible } }
        fun section() = laidOutRows(kit.recyclerView).firstNotNullOfOrNull { kit.recyclerView.getChildViewHolder(it) as? BrandKitElementsWithPlaceholders<*>.PalettesViewHolder }?.container
        fun names() = section()?.let { c -> (0 until c.childCount).mapNotNull { c.getChildAt(it).findViewById<TextView>(R.id.tvName)?.text?.toString() } }.orEmpty()
        waitFor("Harbour laid out") { "Harbour" in names() }
        for (name in listOf("Dune", "Fjord")) {
            waitFor("the add palette button") { section()?.findViewById<View>(R.id.bAddPalette) }.performClick()
            val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            dialog.findViewById<EditText>(android.R.id.input)!!.setText(name)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("$name laid out") { name in names() }
        }
        val orders = synchronized(backend.store) { backend.store.assets.rows.values.filter { it.str("kind") == "palettes" }.associate { it.getAsJsonObject("data").str("name") to it.long("order") } }
        assertEquals(mapOf("Harbour" to 1L, "Dune" to 2L, "Fjord" to 3L), orders)
        assertEquals(listOf("Fjord", "Dune", "Harbour"), names().take(3))
    }

    @Test
    fun aWorkspaceMemberSwitchesBetweenTheWorkspaceAndTheirOwnAssets() {
        val user = backend.signIn("roles" to listOf("ROLE_USER", "ROLE_BUSINESS"))
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        val acme = synchronized(backend.store) {
            backend.store.companies.add(obj("name" to "Acme", "domain" to "acme", "logo" to null)).also { backend.store.memberships.add(membershipOf(it.long("id"), user, "member")) }
        }
        var fetched = false
        RuntimeEnvironment.getApplication().fetchCompanies(false) { success, _, _ -> fetched = success }
        waitFor("the companies fetched") { fetched }
        setActiveCompany(acme.long("id").toInt(), false)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(BottomTab.tabs.indexOf(BottomTab.BRAND_ASSETS))
        val assets = waitFor("the brand-assets tab") { allFragments(activity).filterIsInstance<BrandAssets>().firstOrNull { it.isVisible } }
        // Workspace assets, My assets, and back to the workspace while the palettes of My assets are on their way.
        fun choose(choice: Int) {
            assets.requireView().findViewById<View>(R.id.bContext).performClick()
            val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
            val index = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == activity.getString(choice) }
            list.performItemClick(list.adapter.getView(index, null, list), index, list.adapter.getItemId(index))
        }
        choose(R.string.my_assets)
        val mine = waitFor("my brand kit") { allFragments(activity).filterIsInstance<BrandKit>().firstOrNull { it.isVisible && !it.brandKitContext.isCompany } }
        waitFor("my palettes asked for") { laidOutRows(mine.recyclerView).any { mine.recyclerView.getChildViewHolder(it) is BrandKitElementsWithPlaceholders<*>.PalettesViewHolder } }
        choose(R.string.workspace_assets)
        val kit = waitFor("the workspace's brand kit") { allFragments(activity).filterIsInstance<BrandKit>().firstOrNull { it.isVisible && it.brandKitContext.isCompany } }
        settle()
        assertTrue(laidOutRows(kit.recyclerView).isNotEmpty())
        assertEquals(activity.getString(R.string.workspace_assets), assets.requireView().findViewById<TextView>(R.id.bContext).text.toString())
    }
}
