package com.dorderio.app.fragments.library

import android.Manifest
import android.content.DialogInterface
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.DragEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.display.PreferencesKt
import app.editor.NestedScrollRecyclerFragment
import backend.fileAt
import backend.long
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.clickPopupMenuItem
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.shownWithText
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Images on the brand kit's image page as the library page opens it: uploaded from the gallery beside another, renamed,
 * removed, moved to a folder; icons on the brand-assets tab's elements page: added from the photo picker, named,
 * removed, moved to a folder; a logo moved to a folder on the logo page; on the brand-assets tab's images page, a folder made, an
 * image moved into it and the folder opened.
 */
@RunWith(AppTestRunner::class)
class BrandKitImagesTest {
    @get:Rule
    val backend = Backend()

    private lateinit var user: JsonObject

    @Before
    fun signIn() {
        user = backend.signIn("email" to "brand@example.com", "first_name" to "Bo", "details" to emptyList<Any>(), "roles" to listOf("ROLE_USER", "ROLE_BUSINESS"))
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
    }

    /** The page's activity ends with its test, as leaving the screen ends it: its lists hear no later test's events. */
    @After
    fun leave() { shown?.finish() }

    private var shown: android.app.Activity? = null

    private fun openImages() = openFromLibraryPage<BrandKitImages>(R.id.bAddImages).also { shown = it.requireActivity() }

    private fun assets(kind: String) = synchronized(backend.store) { backend.store.assets.rows.values.filter { it.get("kind").asString == kind } }

    private fun imageRows(page: BrandKitImages) = laidOutRows(page.recyclerView).filter { page.recyclerView.getChildViewHolder(it) is BrandKitImages.ViewHolder }

    @Test
    fun uploadsAnImageFromTheGallery() {
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "beach.jpg").apply { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", this) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val gallery = MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN))
        gallery.addRow(arrayOf<Any>(7L, photo.path, 1_600_000_000_000L))
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, object : ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = gallery
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })

        // The empty page lays out its own add tile alone
        val page = openImages()
        waitFor("the empty page's add tile") { addTiles(page).singleOrNull()?.takeIf { page.recyclerView.getChildViewHolder(it).itemViewType < -4 } }
        settle()
        addTiles(page).single().performClick()
        val pickerIntent = waitFor("the photo picker") { shadowOf(page.requireActivity()).nextStartedActivity }
        assertEquals(PhotoPickerActivity::class.java.name, pickerIntent.component!!.className)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, pickerIntent).setup().get()
        val tabs = picker.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "gallery" }.select()
        val photos = waitFor("the gallery") { picker.supportFragmentManager.fragments.filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.isResumed && it.userVisibleHint && it.items.size == 1 } }
        laidOutRows(photos.recyclerView as RecyclerView).single().performClick()

        val image = waitFor("the image stored") { assets("images").singleOrNull() }
        val source = image.getAsJsonObject("data").get("source").asString
        assertEquals(true, synchronized(backend.store) { backend.store.fileAt(source) } != null)
        // Listed, the image has the footer's add tile beside it, for the next one
        waitFor("the image's row") { imageRows(page).singleOrNull() }
        settle()
        assertEquals(listOf("Add image"), addTiles(page).map { it.findViewById<TextView>(R.id.tvLabel).text.toString() })
    }

    private fun addTiles(page: BrandKitImages) = laidOutRows(page.recyclerView).filter { page.recyclerView.getChildViewHolder(it) is BrandKitImages.AddHolder }

    /** An image of the user's brand kit in the backend, as an upload leaves it. */
    private fun image(name: String) = synchronized(backend.store) {
        backend.store.assets.add(obj("owner" to "library:1:${user.long("id")}", "kind" to "images", "type" to "image", "order" to 1,
            "data" to obj("name" to name, "type" to 1, "source" to "https://s3.amazonaws.com/bucket/$name.png")))
    }

    @Test
    fun renamesAndRemovesAnImageFromItsRow() {
        val image = image("beach")
        val page = openImages()
        val row = waitFor("the image's row") { imageRows(page).singleOrNull() }

        row.findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(page.getString(R.string.edit_name))
        // The row's own name field takes the new name, sent when it loses focus.
        val field = waitFor("the row's name field in edit") { imageRows(page).single().findViewById<EditText>(R.id.etName).takeIf { it.hasFocus() } }
        field.setText("Shore")
        field.clearFocus()
        waitFor("the name stored") { synchronized(backend.store) { image.getAsJsonObject("data").get("name").asString == "Shore" } }
        waitFor("the name shown") { imageRows(page).singleOrNull()?.findViewById<TextView>(R.id.etName)?.text?.toString() == "Shore" }

        imageRows(page).single().findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(page.getString(R.string.remove))
        waitFor("the image removed") { assets("images").isEmpty() && imageRows(page).isEmpty() }
    }

    @Test
    fun movesAnImageIntoAFolder() {
        val image = image("beach")
        val folder = folder("Summer", "image")
        val page = openImages()
        movesIntoFolder(page, { imageRows(page) }, image, folder)
    }

    /** On the logo page two rows lead the logos: a drop still finds the dragged logo. */
    @Test
    fun movesALogoIntoAFolder() {
        val logo = synchronized(backend.store) {
            backend.store.assets.add(obj("owner" to "library:1:${user.long("id")}", "kind" to "logos", "type" to "logo", "order" to 1,
                "data" to obj("name" to "mark", "type" to 1, "source" to "https://s3.amazonaws.com/bucket/mark.png")))
        }
        val folder = folder("Marks", "logo")
        val page = openFromLibraryPage<BrandKitLogos>(R.id.bAddLogos).also { shown = it.requireActivity() }
        movesIntoFolder(page, { laidOutRows(page.recyclerView).filter { page.recyclerView.getChildViewHolder(it) is BrandKitLogos.ViewHolder } }, logo, folder)
    }

    /** Drags the row of [rows] named as [asset] onto [folder]'s row: the backend files it there and the row leaves. */
    private fun movesIntoFolder(page: BrandKitElements<*>, rows: () -> List<View>, asset: JsonObject, folder: JsonObject) {
        val row = { rows().singleOrNull { it.findViewById<TextView>(R.id.etName).text.toString() == asset.getAsJsonObject("data").get("name").asString } }
        dragOnto(page, waitFor("the asset's row") { row() }, folderRow(page, folder.getAsJsonObject("data").get("name").asString), asset)
        waitFor("the asset moved") { synchronized(backend.store) { asset.get("folder")?.takeIf { !it.isJsonNull }?.asLong } == folder.long("id") }
        waitFor("the asset's row gone") { row() == null }
    }

    /** A folder of the user's brand kit in the backend, for items of [type]. */
    private fun folder(name: String, type: String) = synchronized(backend.store) {
        backend.store.assets.add(obj("owner" to "library:1:${user.long("id")}", "kind" to "folders", "type" to "folder", "data" to obj("name" to name, "types" to listOf(type))))
            .also { it.getAsJsonObject("data").addProperty("id", it.long("id")) }
    }

    /** The folder's row, named [name], in the folders row of [page]. */
    private fun folderRow(page: BrandKitElements<*>, name: String): View {
        val folders = waitFor("the folders row") { laidOutRows(page.recyclerView); allFragments(page.requireActivity()).filterIsInstance<BrandKitFolders>().firstOrNull { it.parentFragment === page && it.isResumed && it.items.isNotEmpty() } }
        return waitFor("the folder's row") { laidOutRows(page.recyclerView); laidOutRows(folders.recyclerView).firstOrNull { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == name } }
    }

    /** Drags [row], the row of [asset], by a long press and drops it on [target], a folder's row. */
    private fun dragOnto(page: BrandKitElements<*>, row: View, target: View, asset: JsonObject) {
        row.performLongClick()
        var x = target.width / 2f
        var y = target.height / 2f
        var v: View = target
        while (v !== page.recyclerView) { x += v.left - (v.parent as View).scrollX; y += v.top - (v.parent as View).scrollY; v = v.parent as View }
        val item = page.items.single { it.assetId == asset.long("id") }
        listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED).forEach {
            page.recyclerView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(it).setX(x).setY(y).setLocalState(item).build())
        }
    }

    /** The page titled [title] of the brand-assets tab of a new home. */
    private inline fun <reified F : BrandKitElements<*>> openTab(title: Int): F {
        val home = Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get().also { shown = it }
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem = BottomTab.BRAND_ASSETS.index
        val tabs = waitFor("the brand assets' tabs") { allFragments(home).filterIsInstance<BrandAssets>().firstOrNull { it.isVisible }?.tabLayout?.takeIf { it.tabCount > 0 } }
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == home.getString(title).lowercase() }.select()
        return waitFor("the page ${home.getString(title)}") { allFragments(home).filterIsInstance<F>().firstOrNull { it.isVisible && !it.isLoading } }
    }

    private lateinit var controller: ActivityController<MainActivity>

    /** The elements page of home's brand-assets tab. */
    private fun openIcons() = openTab<BrandKitIcons>(R.string.elements)

    /** The leading row of [page]'s folders row: the open folder's name, its back and add-folder buttons. */
    private fun currentFolderRow(page: BrandKitElements<*>) = waitFor("the current folder's row") {
        laidOutRows(page.recyclerView)
        allFragments(page.requireActivity()).filterIsInstance<BrandKitFolders>().firstOrNull { it.parentFragment === page && it.isResumed }
            ?.let { f -> laidOutRows(f.recyclerView).firstOrNull { f.recyclerView.getChildViewHolder(it) is BrandKitFolders.FolderViewHolder } }
    }

    /**
     * Quay Prints made from the folders row, an image moved into it, the list scrolled to its end and back, two more moved into Tide
     * Pools and Dune Grass, and Tide Pools opened on
     * the same page: its image shown with no empty message, kept on return; a new home lists the image in Quay Prints only, and Back
     * leaves the folder; an empty folder opened ends loaded, with its message once.
     */
    @Test
    fun makesAFolderMovesAnImageIntoItAndOpensIt() {
        val image = image("lantern-quay")
        val kelp = image("kelp-bed")
        val salt = image("salt-flat")
        val tidePools = folder("Tide Pools", "image")
        val duneGrass = folder("Dune Grass", "image")
        val page = openTab<BrandKitImages>(R.string.images)
        waitFor("the images' rows") { imageRows(page).takeIf { it.size == 3 } }
        currentFolderRow(page).findViewById<View>(R.id.bAdd).also { assertTrue(it.isShown) }.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val name = dialog.findViewById<EditText>(android.R.id.input)!!
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(page.getString(R.string.add_name), (generateSequence(name.parent) { it.parent }.filterIsInstance<TextInputLayout>().firstOrNull()?.error ?: name.error).toString())
        name.setText("Quay Prints")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val folder = waitFor("the folder stored") { assets("folders").singleOrNull { it !== tidePools && it !== duneGrass } }
        assertEquals(listOf("Quay Prints", "image"), synchronized(backend.store) { folder.getAsJsonObject("data").let { listOf(it.get("name").asString, it.getAsJsonArray("types")[0].asString) } })
        movesIntoFolder(page, { imageRows(page) }, image, folder)
        // On the screen's own height the folders row scrolls off and back as the user scrolls to the last image and back
        page.recyclerView.requestLayout()
        settle()
        page.recyclerView.scrollBy(0, 2000)
        settle()
        page.recyclerView.scrollBy(0, -2000)
        settle()
        movesIntoFolder(page, { imageRows(page) }, kelp, tidePools)
        movesIntoFolder(page, { imageRows(page) }, salt, duneGrass)
        folderRow(page, "Tide Pools").performClick()
        waitFor("the folder's image") { imageRows(page).singleOrNull()?.takeIf { it.findViewById<TextView>(R.id.etName).text.toString() == "kelp-bed" } }
        settle()
        assertEquals(emptyList<TextView>(), shownWithText(page.requireActivity(), page.getString(R.string.this_folder_is_empty)))
        controller.pause().stop().restart().start().resume()
        settle()
        assertEquals(listOf("kelp-bed"), imageRows(page).map { it.findViewById<TextView>(R.id.etName).text.toString() })
        shown?.finish()
        folder("Harbor Walls", "image")

        val home = openTab<BrandKitImages>(R.string.images)
        val quay = folderRow(home, "Quay Prints")
        settle()
        assertEquals(0, imageRows(home).size)
        quay.performClick()
        val row = waitFor("the folder's image") { imageRows(home).singleOrNull() }
        assertEquals("lantern-quay", row.findViewById<TextView>(R.id.etName).text.toString())
        val current = currentFolderRow(home)
        assertEquals("Quay Prints", current.findViewById<TextView>(R.id.tvName).takeIf { it.isShown }?.text.toString())
        current.findViewById<View>(R.id.bBack).performClick()
        waitFor("the root again") { imageRows(home).isEmpty() && !currentFolderRow(home).findViewById<View>(R.id.bBack).isShown }

        // Opened again, Back leaves the folder for the root, on the same page
        folderRow(home, "Quay Prints").performClick()
        waitFor("the folder's image") { imageRows(home).singleOrNull() }
        home.requireActivity().onBackPressed()
        waitFor("the root again") { imageRows(home).isEmpty() && !currentFolderRow(home).findViewById<View>(R.id.bBack).isShown }
        assertTrue(home.isVisible)
        folderRow(home, "Quay Prints")

        // An empty folder opened ends loaded, with its message
        folderRow(home, "Harbor Walls").performClick()
        waitFor("the folder's message") { laidOutRows(home.recyclerView); !home.isLoading && shownWithText(home.requireActivity(), home.getString(R.string.this_folder_is_empty)).isNotEmpty() }
        settle()
        assertEquals(1, shownWithText(home.requireActivity(), home.getString(R.string.this_folder_is_empty)).size)
    }

    /** A folder made from the folders row of an open folder is stored in that folder. */
    @Test
    fun makesAFolderInAnOpenFolder() {
        val tidePools = folder("Tide Pools", "image")
        val page = openTab<BrandKitImages>(R.string.images)
        folderRow(page, "Tide Pools").performClick()
        waitFor("the open folder's row") { currentFolderRow(page).takeIf { it.findViewById<View>(R.id.bBack).isShown } }.findViewById<View>(R.id.bAdd).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("Rock Pools")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val folder = waitFor("the folder stored") { assets("folders").singleOrNull { it !== tidePools } }
        assertEquals(tidePools.long("id"), synchronized(backend.store) { folder.get("folder")?.takeIf { !it.isJsonNull }?.asLong })
    }

    private fun iconRows(page: BrandKitIcons) = laidOutRows(page.recyclerView).filter { page.recyclerView.getChildViewHolder(it) is BrandKitIcons.ViewHolder }

    /** An icon of the user's brand kit in the backend. */
    private fun icon(name: String) = synchronized(backend.store) {
        backend.store.assets.add(obj("owner" to "library:1:${user.long("id")}", "kind" to "elements", "type" to "icon", "order" to 1,
            "data" to obj("name" to name, "type" to 1, "source" to "https://s3.amazonaws.com/bucket/$name.png")))
    }

    /** Added once, though the brand kit page beside it hears the same pick; renamed on its own row, not the next icon's. */
    @Test
    fun addsRenamesAndRemovesAnIcon() {
        synchronized(backend.store) { backend.store.photos.add(obj("user" to user.long("id"), "url" to "https://s3.amazonaws.com/bucket/star.png", "width" to 40, "height" to 40, "create_date" to 1)) }
        val moon = icon("moon")
        val page = openIcons()
        waitFor("the moon's row") { iconRows(page).singleOrNull() }

        waitFor("the add tile") { laidOutRows(page.recyclerView).firstOrNull { page.recyclerView.getChildViewHolder(it).itemViewType == 1 } }.performClick()
        val pickerIntent = waitFor("the photo picker") { shadowOf(page.requireActivity()).nextStartedActivity }
        assertEquals(PhotoPickerActivity::class.java.name, pickerIntent.component!!.className)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, pickerIntent).setup().get()
        val sources = picker.tabLayout!!
        (0 until sources.tabCount).map { sources.getTabAt(it)!! }.first { it.text == "previously uploaded" }.select()
        val uploaded = waitFor("the uploaded photos") { picker.supportFragmentManager.fragments.filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.isResumed && it.userVisibleHint && it.items.isNotEmpty() } }
        laidOutRows(uploaded.recyclerView as RecyclerView).first().performClick()

        val star = waitFor("the icon stored") { assets("elements").firstOrNull { it != moon } }
        assertEquals("https://s3.amazonaws.com/bucket/star.png", star.getAsJsonObject("data").get("source").asString)
        waitFor("the icon's row") { iconRows(page).takeIf { it.size >= 2 } }
        settle()
        assertEquals(2, assets("elements").size)
        assertEquals(2, iconRows(page).size)

        // The new icon leads; its row's own name field takes the name, sent when it loses focus.
        iconRows(page).first().findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(page.getString(R.string.add_name))
        val field = waitFor("the row's name field in edit") { iconRows(page).firstOrNull { it.findViewById<EditText>(R.id.etName).hasFocus() }?.findViewById<EditText>(R.id.etName) }
        assertEquals(iconRows(page).first().findViewById<EditText>(R.id.etName), field)
        field.setText("Star")
        field.clearFocus()
        waitFor("the name stored") { synchronized(backend.store) { star.getAsJsonObject("data")?.get("name")?.asString == "Star" } }
        assertEquals("moon", synchronized(backend.store) { moon.getAsJsonObject("data").get("name").asString })
        waitFor("the name shown") { iconRows(page).firstOrNull()?.findViewById<TextView>(R.id.etName)?.text?.toString() == "Star" }

        iconRows(page).first().findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(page.getString(R.string.remove))
        waitFor("the icon removed") { assets("elements") == listOf(moon) && iconRows(page).size == 1 }
    }

    @Test
    fun movesAnIconIntoAFolder() {
        val moon = icon("moon")
        val folder = folder("Night", "icon")
        val page = openIcons()
        movesIntoFolder(page, { iconRows(page) }, moon, folder)
    }
}
