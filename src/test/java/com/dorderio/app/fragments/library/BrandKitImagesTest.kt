package com.dorderio.app.fragments.library

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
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
import com.dorderio.app.Screen
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.allFragments
import com.dorderio.app.clickPopupMenuItem
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.invitations.R
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.DragEventBuilder
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * H4: images on the brand kit's image page as the library page opens it: uploaded from the gallery, renamed,
 * removed, moved to a folder; icons on the elements page: added from the photo picker, named, removed.
 */
@RunWith(AppTestRunner::class)
class BrandKitImagesTest {
    @get:Rule
    val backend = Backend()

    private lateinit var user: JsonObject

    @Before
    fun signIn() {
        user = backend.signIn("email" to "brand@example.com", "first_name" to "Bo", "details" to emptyList<Any>())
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

        val page = openImages()
        val add = waitFor("the add tile") { laidOutRows(page.recyclerView).firstOrNull { page.recyclerView.getChildViewHolder(it) is BrandKitImages.AddHolder } }
        add.performClick()
        val pickerIntent = waitFor("the photo picker") { shadowOf(page.requireActivity()).nextStartedActivity }
        assertEquals(PhotoPickerActivity::class.java.name, pickerIntent.component!!.className)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, pickerIntent).setup().get()
        val tabs = picker.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "Gallery" }.select()
        val photos = waitFor("the gallery") { picker.supportFragmentManager.fragments.filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.isResumed && it.userVisibleHint && it.items.size == 1 } }
        laidOutRows(photos.recyclerView as RecyclerView).single().performClick()

        val image = waitFor("the image stored") { assets("images").singleOrNull() }
        val source = image.getAsJsonObject("data").get("source").asString
        assertEquals(true, synchronized(backend.store) { backend.store.fileAt(source) } != null)
        waitFor("the image's row") { imageRows(page).singleOrNull() }
    }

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
        val folder = synchronized(backend.store) {
            backend.store.assets.add(obj("owner" to "library:1:${user.long("id")}", "kind" to "folders", "type" to "folder", "data" to obj("name" to "Summer", "types" to listOf("image"))))
                .also { it.getAsJsonObject("data").addProperty("id", it.long("id")) }
        }
        val page = openImages()
        val row = waitFor("the image's row") { imageRows(page).singleOrNull() }
        val folders = waitFor("the folders row") { laidOutRows(page.recyclerView); allFragments(page.requireActivity()).filterIsInstance<BrandKitFolders>().firstOrNull { it.isResumed && it.items.isNotEmpty() } }
        val summer = waitFor("the folder's row") { laidOutRows(page.recyclerView); laidOutRows(folders.recyclerView).firstOrNull { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == "Summer" } }

        // Dragged by a long press, the image is dropped on the folder's row.
        row.performLongClick()
        var x = summer.width / 2f
        var y = summer.height / 2f
        var v: View = summer
        while (v !== page.recyclerView) { x += v.left - (v.parent as View).scrollX; y += v.top - (v.parent as View).scrollY; v = v.parent as View }
        val item = page.items.single { it.assetId == image.long("id") }
        listOf(DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED).forEach {
            page.recyclerView.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(it).setX(x).setY(y).setLocalState(item).build())
        }
        waitFor("the image moved") { synchronized(backend.store) { image.get("folder")?.takeIf { !it.isJsonNull }?.asLong } == folder.long("id") }
        waitFor("the image's row gone") { imageRows(page).isEmpty() }
    }

    @Test
    fun addsRenamesAndRemovesAnIcon() {
        synchronized(backend.store) { backend.store.photos.add(obj("user" to user.long("id"), "url" to "https://s3.amazonaws.com/bucket/star.png", "width" to 40, "height" to 40, "create_date" to 1)) }
        // The elements page as the brand-assets tab hands it its context. (On the tab itself the brand kit page, kept
        // by the pager beside it, takes the same picks: each pick would be added twice; see the report.)
        val intent = Screen.BRAND_KIT_ICONS.intent.setClass(RuntimeEnvironment.getApplication(), ContainerActivity::class.java)
            .putExtra("item", Bundle().apply { putInt("argBrandKitContext", BrandKitContext.MANAGE_USER_ASSETS.ordinal) })
        val home = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get().also { shown = it }
        val page = waitFor("the elements page") { allFragments(home).filterIsInstance<BrandKitIcons>().firstOrNull { it.isVisible && !it.isLoading } }
        fun iconRows() = laidOutRows(page.recyclerView).filter { page.recyclerView.getChildViewHolder(it) is BrandKitIcons.ViewHolder }

        waitFor("the add tile") { laidOutRows(page.recyclerView).firstOrNull { page.recyclerView.getChildViewHolder(it).itemViewType == 1 } }.performClick()
        val pickerIntent = waitFor("the photo picker") { shadowOf(home).nextStartedActivity }
        assertEquals(PhotoPickerActivity::class.java.name, pickerIntent.component!!.className)
        val picker = Robolectric.buildActivity(PhotoPickerActivity::class.java, pickerIntent).setup().get()
        val sources = picker.tabLayout!!
        (0 until sources.tabCount).map { sources.getTabAt(it)!! }.first { it.text == "Previously uploaded" }.select()
        val uploaded = waitFor("the uploaded photos") { picker.supportFragmentManager.fragments.filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.isResumed && it.userVisibleHint && it.items.isNotEmpty() } }
        laidOutRows(uploaded.recyclerView as RecyclerView).first().performClick()

        val icon = waitFor("the icon stored") { assets("elements").singleOrNull() }
        assertEquals("https://s3.amazonaws.com/bucket/star.png", icon.getAsJsonObject("data").get("source").asString)
        waitFor("the icon's row") { iconRows().singleOrNull() }

        iconRows().single().findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(page.getString(R.string.add_name))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.input)!!.setText("Star")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the name stored") { synchronized(backend.store) { icon.getAsJsonObject("data")?.get("name")?.asString == "Star" } }

        iconRows().single().findViewById<View>(R.id.bMore).performClick()
        clickPopupMenuItem(page.getString(R.string.remove))
        waitFor("the icon removed") { assets("elements").isEmpty() && iconRows().isEmpty() }
    }
}
