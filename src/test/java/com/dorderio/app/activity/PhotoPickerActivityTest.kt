package com.dorderio.app.activity

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import app.editor.NestedScrollRecyclerFragment
import backend.canonicalPassword
import backend.obj
import backend.session
import backend.token
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.model.Event
import com.dorderio.app.utilities.App
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.waitFor
import com.dorderio.app.withFacebookPhoto
import com.dorderio.core.util.UrlFromClipboardActivity
import de.greenrobot.event.EventBus
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** The photo picker: each source tab lists media, and a tapped one is handed to the screen that asked. */
@RunWith(AppTestRunner::class)
class PhotoPickerActivityTest {
    @get:Rule
    val backend = Backend()
    private val selected = ArrayList<Event>()
    private val listener = Selections(selected)

    @Before
    fun start() {
        EventBus.getDefault().register(listener)
    }

    @After
    fun stop() {
        EventBus.getDefault().unregister(listener)
    }

    @Test
    fun previouslyUploadedPhotoIsPicked() {
        val user = signIn()
        backend.store.photos.add(obj("user" to user, "url" to "https://s3.amazonaws.com/bucket/cat.png", "width" to 40, "height" to 30, "create_date" to 1))
        val picker = open()
        val fragment = showTab(picker, "previously uploaded")

        waitFor { fragment.items.size == 1 }
        pick(fragment, 0)
        waitFor { selected.isNotEmpty() }

        assertEquals("https://s3.amazonaws.com/bucket/cat.png", selected.single().media!!.url)
        assertTrue(picker.isFinishing)
    }

    @Test
    fun galleryPhotoIsPicked() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val pictures = mutableListOf(arrayOf<Any>(7L, "/sdcard/DCIM/beach.jpg", 1_600_000_000_000L))
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Gallery {
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN))
                .apply { pictures.forEach { addRow(it) } }
        })
        val controller = Robolectric.buildActivity(PhotoPickerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity::class.java)).setup()
        val fragment = showTab(controller.get(), "gallery")
        waitFor { fragment.items.size == 1 }

        // A picture made on the device after the gallery was shown is listed, newest first, after a pull to refresh (the
        // layout turns its spinner on and asks the list); the spinner stops, and leaving the picker and coming back keep
        // the rows
        pictures.add(0, arrayOf(8L, "/sdcard/DCIM/puffin-colony.jpg", 1_700_000_000_000L))
        val swipe = fragment.swipeRefreshLayout!!
        swipe.isRefreshing = true
        fragment.onRefresh()
        waitFor("the new picture's row after a pull") { com.dorderio.app.laidOutRows(fragment.recyclerView as RecyclerView).size == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertFalse(swipe.isRefreshing)
        controller.pause().stop().restart().start().resume()
        waitFor("the rows on return") { com.dorderio.app.laidOutRows(fragment.recyclerView as RecyclerView).size == 2 }
        pick(fragment, 0)
        waitFor { selected.isNotEmpty() }

        assertEquals("/sdcard/DCIM/puffin-colony.jpg", selected.single().media!!.url)
    }

    @Test
    fun linkFromClipboardIsPicked() {
        val app = RuntimeEnvironment.getApplication()
        app.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("link", "https://images.example/dog.jpg"))
        val picker = open()
        val sources = showTab(picker, "more") as NestedScrollRecyclerFragment<*>
        pick(sources, sources.items.indexOf(App.CLIPBOARD))
        val request = shadowOf(picker).nextStartedActivityForResult

        val reader = Robolectric.buildActivity(UrlFromClipboardActivity::class.java, request.intent).setup().get()
        reader.onWindowFocusChanged(true)
        val result = shadowOf(reader)
        sources.onActivityResult(request.requestCode, result.resultCode, result.resultIntent)
        waitFor { selected.isNotEmpty() }

        assertEquals("https://images.example/dog.jpg", selected.single().media!!.url)
    }

    @Test
    fun facebookAlbumPhotoIsPicked() {
        signIn()
        backend.withFacebookPhoto {
            val controller = launch()
            val picker = controller.get()
            val photos = showTab(picker, "facebook")
            val albums = waitFor("the albums") { com.dorderio.app.allFragments(picker).filterIsInstance<com.dorderio.app.fragments.create.FacebookAlbumPicker>().firstOrNull()?.takeIf { it.items.isNotEmpty() } }
            val rows = com.dorderio.app.laidOutRows(albums.recyclerView as RecyclerView)
            assertEquals(listOf(picker.getString(com.dorderio.invitations.R.string.drawer_tagged_in), "Holidays"),
                rows.map { it.findViewById<android.widget.TextView>(com.dorderio.invitations.R.id.tvTitle).text.toString() })
            rows[1].performClick()

            waitFor("the album's photos") { photos.items.isNotEmpty() && com.dorderio.app.laidOutRows(photos.recyclerView as RecyclerView).isNotEmpty() }

            // Leaving the app and coming back keep the album's photo listed
            controller.pause().stop().restart().start().resume()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertEquals(listOf("https://s3.amazonaws.com/fb/beach.jpg"), photos.items.map { (it as com.dorderio.app.model.Media).url })
            assertEquals(1, com.dorderio.app.laidOutRows(photos.recyclerView as RecyclerView).size)

            // Back leaves the album for the album list, on the same tab
            picker.onBackPressed()
            idle()
            assertEquals("facebook", picker.tabLayout!!.run { getTabAt(selectedTabPosition)!!.text })
            assertTrue(com.dorderio.app.clickText(picker, "Holidays"))

            waitFor("the album's photos again") { photos.items.isNotEmpty() && com.dorderio.app.laidOutRows(photos.recyclerView as RecyclerView).isNotEmpty() }
            pick(photos, 0)
            waitFor { selected.isNotEmpty() }
            assertEquals("https://s3.amazonaws.com/fb/beach.jpg", selected.single().media!!.url)
        }
    }

    private fun signIn(): Long {
        val user = backend.store.users.add(obj("email" to "ann@example.com", "first_name" to "Ann", "password" to canonicalPassword("secret"),
            "hash" to token(), "roles" to listOf("ROLE_USER")))
        val session = backend.store.session(user)
        RuntimeEnvironment.getApplication().processJsonResponse(JSONObject(session.toString()), updateUi = false)
        return user.get("id").asLong
    }

    private fun open(flow: MediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE): PhotoPickerActivity = launch(flow).get()

    private fun launch(flow: MediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE) =
        Robolectric.buildActivity(PhotoPickerActivity::class.java, Intent(RuntimeEnvironment.getApplication(), PhotoPickerActivity::class.java)
            .putExtra("argMediaPickingFlow", flow.name)).setup()

    private fun showTab(picker: PhotoPickerActivity, title: String): NestedScrollRecyclerFragment<*> {
        val tabs = picker.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == title }.select()
        idle()
        return picker.supportFragmentManager.fragments.filterIsInstance<NestedScrollRecyclerFragment<*>>().first { it.isResumed && it.userVisibleHint }
    }

    private fun pick(fragment: NestedScrollRecyclerFragment<*>, position: Int) {
        val recycler = fragment.recyclerView as RecyclerView
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 2000)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))


    private class Gallery(private val cursor: () -> Cursor) : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = cursor()
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    class Selections(private val events: MutableList<Event>) {
        fun onEvent(event: Event) {
            if (event.command == "cmdMediaSelected") events += event
        }
    }
}
