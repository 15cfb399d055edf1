package com.dorderio.app.fragments.create

import android.app.Dialog
import android.content.ContextWrapper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CompoundButton
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.long
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Dorderio
import com.dorderio.app.DrawerItem
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.fetchConfig
import com.dorderio.app.settle
import com.dorderio.app.waitFor
import de.greenrobot.event.EventBus
import com.dorderio.invitations.R
import android.widget.ImageView
import com.dorderio.app.model.VideoPart
import com.dorderio.app.model.VideoProject
import com.dorderio.dynamic.VideoEditorActivity
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The Images tab: stock photos searched by query and provider, and a design made from one. */
@RunWith(AppTestRunner::class)
class StockSearchTest {
    @get:Rule
    val backend = Backend()
    private lateinit var activity: MainActivity
    private lateinit var photos: OnlinePhotoPicker

    /** A Pro+ user, whom the search filters are open to, on the Images screen with the settings the app loaded at its start. */
    @Before
    fun openImages() {
        backend.signIn("roles" to listOf("ROLE_USER", "ROLE_PRO"))
        RuntimeEnvironment.getApplication().fetchConfig { }
        waitFor("the settings") { Dorderio.config != null }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // This edition has no Images tab: the drawer's item opens the screen over home
        EventBus.getDefault().post(DrawerItem.IMAGES)
        photos = waitFor("the photos page") {
            allFragments(activity).filterIsInstance<OnlinePhotoPicker>().firstOrNull { it.searchType == "business/marketplace/search/Image" && !it.isLoading }
        }
    }

    /** Searches [query] from the search box and gives the descriptions of the rows laid out. */
    private fun search(query: String): List<String> {
        activity.findViewById<EditText>(R.id.etOnlineSearch).apply { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
        // The search box and its search action may each send the search: their answers are alike
        waitFor("results for $query") { photos.defaultCacheKey.endsWith("_$query") && Cache.mediaByKey[photos.defaultCacheKey]?.map { it.description } == photos.items.map { it.description } }
        return shown()
    }

    /** The descriptions of the rows laid out. */
    private fun shown(): List<String> {
        val rows = laidOutRows(photos.recyclerView as RecyclerView).mapNotNull { (photos.recyclerView as RecyclerView).getChildViewHolder(it) as? MediaPickerFragment.MediaViewHolder }
        return rows.map { photos.items[it.bindingAdapterPosition - 1].description!! }.sorted()
    }

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /**
     * Ticks the provider [key] in the photos page's search options. Every page of the pager counts
     * as shown, so each page opens its options over the one before; the photos page's comes first.
     */
    private fun tickProvider(key: String) {
        activity.findViewById<View>(R.id.bSearchSettings).performClick()
        val options = waitFor("the search options") {
            ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && it.findViewById<View>(R.id.llProviders) != null && hostOf(it) == activity }
        }
        options.findViewById<View>(R.id.llProviders).findViewWithTag<CompoundButton>(key).performClick()
        options.findViewById<View>(R.id.bApply).performClick()
        // The options search again at once: their answer is let in before the next search
        settle(1000)
        waitFor("the search with the new providers") { !photos.isLoading }
    }

    private fun hostOf(dialog: Dialog): Any? =
        generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.firstOrNull { it is android.app.Activity }

    @Test
    fun searchesStockByQueryAndProvider() {
        // The default providers are Shutterstock and Photodexia
        assertEquals(listOf("Beach at dawn"), search("summer"))
        assertEquals(listOf("Flowers in a vase"), search("flowers"))

        tickProvider("pixabay")
        // Applying the options searches again: the results shown take the new provider in
        waitFor("the flowers from Pixabay too") { shown() == listOf("Flowers in a vase", "Sunflowers") }

        assertEquals(listOf("Beach at dawn", "Beach umbrellas", "Sunflowers"), search("summer"))
        // A priced image shows the price the backend gives
        search("lake")
        assertEquals("$9.99", photos.items.single().formattedPrice)
    }

    @Test
    fun createsADesignFromAStockImage() {
        assertEquals(listOf("Flowers in a vase"), search("vase"))
        val list = photos.recyclerView as RecyclerView
        laidOutRows(list)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val choices = waitFor("the choices") { (dialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null } }
        assertEquals(activity.getString(R.string.create_design_from_this_image), choices.listView.adapter.getItem(0).toString())
        choices.listView.performItemClick(null, 0, 0)

        val editor = waitFor("the editor") { shadowOf(activity).nextStartedActivity }
        assertEquals(DesignEditorActivity::class.java.name, editor.component!!.className)
        val design = synchronized(backend.store) { backend.store.designs.rows.values.single() }
        val page = design.getAsJsonArray("pages")[0].asJsonObject
        assertEquals(listOf(250L, 250L, "px"), listOf(page.long("width"), page.long("height"), page.get("unit").asString))
        assertEquals(design.get("encoded_id").asString, editor.getStringExtra("argProjectId"))
    }

    @Test
    fun makesASlideshowFromAStockImage() {
        search("vase")
        val list = photos.recyclerView as RecyclerView
        laidOutRows(list)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val choices = waitFor("the choices") { (dialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null } }
        assertEquals("Create slideshow Beta", choices.listView.adapter.getItem(1).toString())
        choices.listView.performItemClick(null, 1, 1)

        // The image is downloaded from the stock host into the video's first part, which the video editor shows
        val opened = waitFor("the video editor") { shadowOf(activity).nextStartedActivity }
        val part = VideoProject.all().single().parts.single()
        assertEquals(listOf(VideoPart.Type.IMAGE, photos.items.single().url), listOf(part.type, part.originalUri))
        assertTrue(File(part.path).length() > 0)
        val editor = Robolectric.buildActivity(VideoEditorActivity::class.java, opened).setup().get()
        waitFor("the picture shown") { editor.findViewById<ImageView>(R.id.ivPreview)!!.drawable }
        editor.finish()
    }
}
