package com.dorderio.app.fragments.library

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.display.PreferencesKt
import app.editor.NestedScrollRecyclerFragment
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.BottomTab
import com.dorderio.app.Screen
import com.dorderio.app.activity.VideoPickerActivity
import com.dorderio.app.activity.main.MainActivity
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.network.VideoUploadService
import com.dorderio.app.waitFor
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.dynamic.DeviceMedia
import com.dorderio.invitations.R
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Videos picked on the brand-assets tab's Videos page are uploaded into the brand kit and listed on the open page at once. */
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

    /** The rows of [page] that show a video, by the name on each. */
    private fun videoNames(page: BrandKitVideos) = laidOutRows(page.recyclerView)
        .filter { page.recyclerView.getChildViewHolder(it) is BrandKitVideos.VideoViewHolder }
        .mapNotNull { it.findViewById<TextView>(R.id.etName)?.text?.toString()?.takeIf(String::isNotEmpty) }.toSet()

    @Test
    fun pickedVideosAreUploadedToTheBrandKitAndListedAtOnce() {
        backend.signIn("email" to "brand@example.com", "roles" to listOf("ROLE_USER", "ROLE_BUSINESS"))
        PreferencesKt.getPreferencesByName(null).edit().putBoolean("prefsKeyLibraryUnlocked", true).commit()

        // The Videos page of home's brand-assets tab
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.findViewById<AHBottomNavigation>(R.id.bottomNavigation).currentItem = BottomTab.BRAND_ASSETS.index
        val tabs = waitFor("the brand assets' tabs") { allFragments(home).filterIsInstance<BrandAssets>().firstOrNull { it.isVisible }?.tabLayout?.takeIf { it.tabCount > 0 } }
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == home.getString(R.string.videos).lowercase() }.select()
        val videos = waitFor("the videos page") { allFragments(home).filterIsInstance<BrandKitVideos>().firstOrNull { it.isVisible && !it.isLoading } }

        // Two clips picked in turn from the gallery (the add tile's tap), each uploaded by the service
        for (name in listOf("orchard-walk.mp4", "press-day.mp4")) {
            DeviceMedia.gallery(DeviceMedia.clip(name, 30, 1_000))
            videos.launchAddFlow("ADD", BrandKitAssetType.VIDEO)
            val pickerIntent = waitFor("the video picker") { shadowOf(home).nextStartedActivity?.takeIf { it.component?.className == VideoPickerActivity::class.java.name } }
            val picker = Robolectric.buildActivity(VideoPickerActivity::class.java, pickerIntent).setup().get()
            val gallery = waitFor("the gallery") {
                allFragments(picker).filterIsInstance<NestedScrollRecyclerFragment<*>>().firstOrNull { it.screen == Screen.DEVICE_VIDEO_PICKER && it.items.isNotEmpty() }
            }
            laidOutRows(gallery.recyclerView as RecyclerView).single().performClick()
            val upload = waitFor("the upload started") { shadowOf(app).nextStartedService?.takeIf { it.component?.className == VideoUploadService::class.java.name } }
            Robolectric.buildService(VideoUploadService::class.java, upload).create().startCommand(0, 1)
            val asset = waitFor("$name in the brand kit") { synchronized(backend.store) { backend.store.assets.rows.values.firstOrNull { it.get("kind").asString == "videos" && it.getAsJsonObject("data").get("name").asString == name } } }
            assertTrue(backend.store.files.keys.any { asset.getAsJsonObject("data").get("file").asString.endsWith(it) })
        }

        // The open page lists both by name, and lists them again when opened anew
        waitFor("both videos' rows") { videoNames(videos).takeIf { it == setOf("orchard-walk.mp4", "press-day.mp4") } }
        home.finish()
        com.dorderio.app.model.Cache.userPalettesById.clear()
        val intent = Screen.BRAND_KIT_VIDEOS.intent.setClass(app, ContainerActivity::class.java)
        val again = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup().get().currentScreen as BrandKitVideos
        waitFor("both videos listed again") { videoNames(again).takeIf { it == setOf("orchard-walk.mp4", "press-day.mp4") } }
    }
}
