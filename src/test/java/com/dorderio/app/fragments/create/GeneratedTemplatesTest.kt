package com.dorderio.app.fragments.create

import app.display.PreferencesKt
import app.model.Design
import app.model.Format
import backend.obj
import backend.objects
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Screen
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.GeneratedTemplates
import com.dorderio.app.fragments.Placeholders
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import com.dorderio.core.fragment.Transition
import com.dorderio.invitations.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The templates of a size filled with the brand kit's fields by the generator, listed and one opened. */
@RunWith(AppTestRunner::class)
class GeneratedTemplatesTest {
    @get:Rule
    val backend = Backend()

    @Test
    fun listsTemplatesFilledWithTheBrandKit() {
        val user = backend.signIn("roles" to listOf("ROLE_USER", "ROLE_PRO", "ROLE_BUSINESS"))
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        val owner = "library:1:${user.get("id").asLong}"
        synchronized(backend.store) {
            val font = backend.store.assets.add(obj("owner" to owner, "kind" to "fonts", "type" to "Font", "data" to obj("name" to "DejaVu Serif", "family" to "DejaVu Serif",
                "sources" to listOf(obj("source" to "https://static.example/assets/fonts/DejaVuSerif.ttf", "variant" to "regular", "type" to "ttf")))))
            backend.store.assets.add(obj("owner" to owner, "kind" to "fields", "type" to "PlaceholderContent", "data" to obj("type" to "font_primary", "library_resource" to font.get("id").asLong)))
            backend.store.assets.add(obj("owner" to owner, "kind" to "fields", "type" to "PlaceholderContent", "data" to obj("type" to "company_name", "content" to "Bo's Bakery")))
            // A template of the size with the brand's name and first font as placeholders
            val page = obj("id" to backend.store.nextId(), "width" to 5, "height" to 7, "unit" to "in", "format_id" to "21", "last_mod" to 0,
                "content" to "<svg xmlns=\"http://www.w3.org/2000/svg\"><text font-family=\"{{font_primary}}\">{{company_name}}</text></svg>")
            backend.store.templates.add(obj("name" to "Grand opening", "format" to 21, "category" to "Invitations", "company" to 1, "is_premium" to false,
                "credits" to 0, "is_draft" to false, "restrictions" to obj(), "pages" to listOf(page)))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Nothing in the app opens the placeholders screen: it is added as it adds the generated templates
        activity.addFragment(Screen.PLACEHOLDERS.create(), R.id.container, Transition.OPEN, true, true)
        val sizes = waitFor("the sizes") { allFragments(activity).filterIsInstance<Placeholders>().firstOrNull { it.items.any { f -> f is Format && f.id == 21L } } }
        sizes.recyclerView.scrollToPosition(sizes.items.indexOfFirst { it is Format && it.id == 21L })
        waitFor("the invitation size laid out") { laidOutRows(sizes.recyclerView).firstOrNull { (sizes.items[sizes.recyclerView.getChildAdapterPosition(it)] as? Format)?.id == 21L } }.performClick()

        val list = waitFor("the generated templates") { allFragments(activity).filterIsInstance<GeneratedTemplates>().firstOrNull { it.items.count { d -> (d as? Design)?.svgFile?.exists() == true } >= 2 } }
        val generated = synchronized(backend.store) { backend.store.templates.filter { it.has("generated_for") } }
        assertEquals(listOf("Birthday party", "Grand opening"), generated.map { it.str("name") })
        val filled = generated[1].get("pages").objects()[0].str("content")
        assertTrue(filled, "Bo&apos;s Bakery" in filled && "font-family=\"DejaVu Serif\"" in filled)
        // Each generated template laid out as a row showing its filled page
        val rows = waitFor("the generated templates laid out") { laidOutRows(list.recyclerView).takeIf { it.size == 2 } }
        val shown = rows.associateBy { (list.items[list.recyclerView.getChildAdapterPosition(it)] as Design) }
        assertEquals(generated.map { it.get("id").asLong }, shown.keys.map { it.id })
        assertTrue("Bakery" in shown.keys.last().svgFile.readText())

        // The filled template opened: a design made from it, in the editor
        shown.values.last().performClick()
        val editor = waitFor("the editor") { shadowOf(activity).nextStartedActivity }
        assertEquals(DesignEditorActivity::class.java.name, editor.component!!.className)
        val design = synchronized(backend.store) { backend.store.designs.rows.values.single() }
        assertEquals(generated[1].get("id").asLong, design.get("template").asLong)
        assertEquals(filled, design.get("pages").objects()[0].str("content"))
    }
}
