package com.dorderio.app.fragments.library

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import app.display.PreferencesKt
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.activity.GoogleFontsActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.clickPopupMenuItem
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import com.dorderio.app.widget.FontSources
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import com.dorderio.app.network.FileUploadService
import org.robolectric.Shadows.shadowOf

/** A Google font and an uploaded font file added to the brand kit from its fonts section. */
@RunWith(AppTestRunner::class)
class BrandKitFontsTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun addsAGoogleFontToTheBrandKit() {
        val user = backend.signIn("roles" to listOf("ROLE_USER", "ROLE_PRO", "ROLE_BUSINESS"))
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(BottomTab.tabs.indexOf(BottomTab.BRAND_ASSETS))

        // The fonts' add row, laid out under their section, offers the font sources; Google fonts opens their list.
        val kit = waitFor("the brand kit page") { allFragments(activity).filterIsInstance<BrandKit>().firstOrNull { it.isVisible && !it.isLoading } }
        val add = addRow(kit)
        assertEquals("Add a font", add.findViewById<TextView>(R.id.tvLabel).text.toString())
        add.performClick()
        val sources = waitFor("the font sources") { allFragments(activity).filterIsInstance<FontSources>().firstOrNull { it.recyclerView.childCount > 0 } }
        laidOutRows(sources.recyclerView)[0].performClick()
        val intent = waitFor("the Google fonts") { shadowOf(activity).nextStartedActivity }
        assertEquals(GoogleFontsActivity::class.java.name, intent.component!!.className)

        val fonts = Robolectric.buildActivity(GoogleFontsActivity::class.java, intent).setup().get()
        val rows = waitFor("the fonts laid out") { laidOutRows(fonts.recyclerView).takeIf { !fonts.isLoading && it.size == 3 } }
        assertEquals(listOf("DejaVu Sans", "DejaVu Serif", "DejaVu Sans Mono"), rows.map { it.findViewById<TextView>(R.id.tvFontFamily).text.toString() })
        rows[1].findViewById<CompoundButton>(R.id.sEnabled).performClick()

        val stored = waitFor("the font stored") { synchronized(backend.store) { backend.store.assets.rows.values.firstOrNull { it.get("kind")?.asString == "fonts" } } }
        assertEquals("library:1:${user.get("id").asLong}", stored.get("owner").asString)
        assertEquals("DejaVu Serif", stored.get("family")?.asString ?: stored.getAsJsonObject("data")?.get("family")?.asString)
        // Back on the brand kit page, the font's row is laid out with the add row still before it.
        activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(BottomTab.tabs.indexOf(BottomTab.BRAND_ASSETS))
        val row = waitFor("the font's row") { laidOutRows(kit.recyclerView).firstOrNull { kit.recyclerView.getChildViewHolder(it) is BrandKit.ViewHolder } }
        addRow(kit)

        // Removed from its row's menu, the font leaves the page and the backend.
        assertEquals("DejaVu Serif", row.findViewById<TextView>(R.id.tvFontFamily).text.toString())
        row.findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(activity.getString(R.string.remove))
        waitFor("the font's row gone") { laidOutRows(kit.recyclerView).none { kit.recyclerView.getChildViewHolder(it) is BrandKit.ViewHolder } }
        assertEquals(null, synchronized(backend.store) { backend.store.assets.rows.values.firstOrNull { it.get("kind")?.asString == "fonts" } })
    }

    /** The fonts' add row that [kit] lays out. */
    private fun addRow(kit: BrandKit) = waitFor("the fonts' add row") {
        laidOutRows(kit.recyclerView).firstOrNull { (kit.recyclerView.getChildViewHolder(it) as? BrandKitElements<*>.AddViewHolder)?.bAdd?.isShown == true }
    }

    @Test
    fun uploadsAFontFileToTheBrandKit() {
        val user = backend.signIn("roles" to listOf("ROLE_USER", "ROLE_PRO", "ROLE_BUSINESS"))
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE")
        // A font file of the device's documents, as its file picker hands it over
        val font = Uri.parse("content://com.example.documents/Brand-Bold.ttf")
        shadowOf(app.contentResolver).registerInputStream(font, java.io.File("src/main/res/font/nunito_bold.ttf").inputStream())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<AHBottomNavigation>(R.id.bottomNavigation).setCurrentItem(BottomTab.tabs.indexOf(BottomTab.BRAND_ASSETS))
        val kit = waitFor("the brand kit page") { allFragments(activity).filterIsInstance<BrandKit>().firstOrNull { it.isVisible && !it.isLoading } }
        addRow(kit).performClick()
        val sources = waitFor("the font sources") { allFragments(activity).filterIsInstance<FontSources>().firstOrNull { it.recyclerView.childCount > 0 } }
        laidOutRows(sources.recyclerView)[1].performClick()

        // The device's file picker hands back the picked file; the rights to it are confirmed
        val picker = waitFor("the file picker") { shadowOf(activity).nextStartedActivityForResult }
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        sources.onActivityResult(9003, Activity.RESULT_OK, Intent().setData(font))
        val rights = waitFor("the rights asked") { ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? AlertDialog }
        allViews(rights.window!!.decorView).filterIsInstance<CheckBox>().single().isChecked = true
        rights.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val upload = waitFor("the upload started") { shadowOf(app).nextStartedService?.takeIf { it.component?.className == FileUploadService::class.java.name } }
        Robolectric.buildService(FileUploadService::class.java, upload).create().startCommand(0, 1)
        val stored = waitFor("the font stored") { synchronized(backend.store) { backend.store.assets.rows.values.firstOrNull { it.get("kind")?.asString == "fonts" } } }
        assertEquals("library:1:${user.get("id").asLong}", stored.get("owner").asString)
        assertEquals("Brand", stored.get("family")?.asString ?: stored.getAsJsonObject("data")?.get("family")?.asString)
        assert(backend.store.files.keys.any { stored.toString().contains(it) })
    }

    private fun allViews(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())
}
