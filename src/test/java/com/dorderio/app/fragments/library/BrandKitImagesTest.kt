package com.dorderio.app.fragments.library

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import app.display.PreferencesKt
import app.editor.NestedScrollRecyclerFragment
import backend.fileAt
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.clickPopupMenuItem
import com.dorderio.app.laidOutRows
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** H4: images on the brand kit's image page as the library page opens it: uploaded from the gallery, renamed, removed, moved to a folder. */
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

        val page = openFromLibraryPage<BrandKitImages>(R.id.bAddImages)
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
}
