package com.dorderio.app.fragments.library

import android.app.Service
import androidx.recyclerview.widget.RecyclerView
import app.display.PreferencesKt
import app.editor.NestedScrollRecyclerFragment
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Screen
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.waitFor
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.dynamic.DeviceMedia
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** H7: a video picked for the brand kit is uploaded into the brand kit's folder and listed on its page. */
@RunWith(AppTestRunner::class)
class BrandKitVideosTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        DeviceMedia.codecs()
        DeviceMedia.readsOpenFiles()
    }

    @After
    fun resetDevice() = DeviceMedia.reset()

    @Test
    fun pickedVideoIsUploadedToTheBrandKit() {
        backend.signIn()
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()
        val clip = DeviceMedia.clip("launch.mp4", 30, 1_000)
        DeviceMedia.gallery(clip)

        // The brand kit's videos, and its add tile's tap (the tile is a row made in createViewHolder: issue 15)
        val intent = Screen.BRAND_KIT_VIDEOS.intent.setClass(app, ContainerActivity::class.java)
        val brandKit = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get()
        val videos = waitFor("the videos loaded") { (brandKit.currentScreen as? BrandKitVideos)?.takeIf { !it.isLoading } }
        videos.launchAddFlow("ADD", BrandKitAssetType.VIDEO)
        val pickerIntent = waitFor("the video picker") { shadowOf(brandKit).nextStartedActivity }
        assertEquals(VideoPickerActivity::class.java.name, pickerIntent.component!!.className)
        val picker = Robolectric.buildActivity(VideoPickerActivity::class.java, pickerIntent).setup().get()
        val gallery = waitFor("the gallery") {
            allFragments(picker).filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.screen == Screen.DEVICE_VIDEO_PICKER && it.items.isNotEmpty() }
        }
        laidOutRows(gallery.recyclerView as RecyclerView).first().performClick()

        val upload = waitFor("the upload started") { shadowOf(app).nextStartedService?.takeIf { it.component?.className == VideoUploadService::class.java.name } }
        Robolectric.buildService(VideoUploadService::class.java, upload).create().startCommand(0, 1)

        val asset = waitFor("the video in the brand kit") { synchronized(backend.store) { backend.store.assets.rows.values.firstOrNull { it.get("kind").asString == "videos" } } }
        assertEquals("launch.mp4", asset.getAsJsonObject("data").get("name").asString)
        assertTrue(backend.store.files.keys.any { asset.getAsJsonObject("data").get("file").asString.endsWith(it) })
        // The page lists it, and lists it again when opened anew
        waitFor("the video's row") { laidOutRows(videos.recyclerView).singleOrNull { videos.recyclerView.getChildViewHolder(it) is BrandKitVideos.VideoViewHolder } }
        brandKit.finish()
        com.dorderio.app.model.Cache.userPalettesById.clear()
        val again = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get().currentScreen as BrandKitVideos
        waitFor("the video listed again") { laidOutRows(again.recyclerView).singleOrNull { again.recyclerView.getChildViewHolder(it) is BrandKitVideos.VideoViewHolder } }
    }
}
