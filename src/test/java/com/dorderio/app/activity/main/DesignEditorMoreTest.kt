package com.dorderio.app.activity.main

import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.dorderio.app.fragments.create.MediaSourcePicker
import com.dorderio.app.utilities.App
import com.dorderio.app.laidOutRows
import com.dorderio.app.clickTextInDialog
import org.robolectric.shadows.ShadowDialog
import android.webkit.ValueCallback
import android.webkit.WebView
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.editor.BackgroundPicker
import com.dorderio.app.fragments.editor.PullOutColorPicker
import com.dorderio.app.fragments.editor.ShapePicker
import com.dorderio.app.fragments.editor.StickerPicker
import com.dorderio.app.allFragments
import app.display.toHexString
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontSettings
import com.dorderio.app.model.Media
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.waitFor
import com.dorderio.app.settle
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import app.editor.TextBannerPicker
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.invitations.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The web editor page as the test plays it: scripts are kept, and it tells the canvas size and history version (0) it is asked. */
@Implements(WebView::class)
class CanvasPageWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        if (script == "AppBridge.editor.get('canvas', 'size')") callback?.onReceiveValue("{\"width\":800,\"height\":600}")
        if (script == "AppBridge.editor.get('history', 'current')") callback?.onReceiveValue("0")
    }
}

/** E. More of the design editor: videos, backgrounds, undo and redo. */
@RunWith(AppTestRunner::class)
@Config(shadows = [CanvasPageWebView::class])
class DesignEditorMoreTest {
    @get:Rule
    val backend = Backend()
    private lateinit var token: String

    @Before
    fun signIn() {
        val user = backend.store.users.add(obj("email" to "ed@example.com", "first_name" to "Ed", "password" to "x", "hash" to "h1", "validated" to true,
            "credit" to 0, "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        backend.store.memberships.add(obj("company" to 1, "user" to user.get("id").asLong, "role" to "member", "status" to 1))
        val session = JSONObject(backend.store.session(user).toString())
        token = session.getString("token")
        RuntimeEnvironment.getApplication().processJsonResponse(session, updateUi = false)
    }


    private lateinit var controller: ActivityController<DesignEditorActivity>

    /** The editor goes with its test, so that no later test's events reach it. */
    @After
    fun closeEditor() {
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    /** The editor with a design made from the first template, its page loaded. */
    private fun loadedEditor(): DesignEditorActivity {
        val connection = URL(backend.url + "brand/companies/1/designs").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Cookie", "user_token=$token; user_hash=h1")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{\"template\":1000}".toByteArray()) }
        val design = JSONObject(connection.inputStream.reader().readText())
        controller = Robolectric.buildActivity(DesignEditorActivity::class.java, Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java)
            .putExtra("argProjectId", design.getString("encoded_id"))).setup()
        val editor = controller.get()
        waitFor { editor.page().lastLoadedUrl != null }
        editor.post("editor.loaded", JSONObject().put("book_id", design.getString("encoded_id")).toString())
        waitFor { editor.project != null }
        return editor
    }

    private fun DesignEditorActivity.page() = Shadow.extract<CanvasPageWebView>(findViewById<WebView>(R.id.webView))

    private fun DesignEditorActivity.post(event: String, json: String?) {
        (page().getJavascriptInterface("AndroidAppBridge") as DesignEditorActivity.AppBridgeReceiver).postEvent(event, json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun DesignEditorActivity.openPicker(button: Int): List<Any> {
        findViewById<View>(button)!!.performClick()
        waitFor { currentScreen is PagerScreenFragment }
        return (currentScreen as PagerScreenFragment).pageItems.toList()
    }

    @Test
    fun addsAYouTubeVideoByItsLink() {
        val editor = loadedEditor()
        val pages = editor.openPicker(R.id.bVideosP)
        assertEquals(Screen.PULL_OUT_VIDEO_PICKER, editor.currentScreen?.screen)
        assertTrue(pages.toString(), pages.containsAll(listOf(Screen.DEVICE_VIDEO_PICKER, Screen.MEDIA_SOURCE_PICKER)))
        val pager = editor.currentScreen as PagerScreenFragment
        pager.selectPageOf(Screen.MEDIA_SOURCE_PICKER)
        val sources = waitFor("the sources") { (0 until pager.fragments.size()).map { pager.fragments.valueAt(it) }.filterIsInstance<MediaSourcePicker>().firstOrNull { it.items.isNotEmpty() } }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        laidOutRows(sources.recyclerView)[sources.toAdapterPosition(sources.items.indexOf(App.YOUTUBE))].performClick()
        val dialog = waitFor("the link dialog") { ShadowDialog.getLatestDialog() as? android.app.AlertDialog }
        findEditText(dialog.window!!.decorView)!!.setText("https://youtu.be/dQw4w9WgXcQ")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        val script = waitFor("the video placed") { editor.page().scripts.lastOrNull { it.startsWith("AppBridge.design.create('video'") } }
        val video = JSONObject(script.substringAfter(", ").removeSuffix(")"))
        assertEquals("https://youtu.be/dQw4w9WgXcQ", video.getString("source"))
        assertEquals("https://img.youtube.com/vi/dQw4w9WgXcQ/mqdefault.jpg", video.getString("thumb_src"))
        assertTrue(script, video.getBoolean("youtube"))
    }

    @Test
    fun uploadsAndPlacesAClipFromTheGallery() {
        com.dorderio.dynamic.DeviceMedia.codecs()
        com.dorderio.dynamic.DeviceMedia.readsOpenFiles()
        try {
            com.dorderio.dynamic.DeviceMedia.gallery(com.dorderio.dynamic.DeviceMedia.clip("party.mp4", 90, 3_000))
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            val editor = loadedEditor()
            editor.openPicker(R.id.bVideosP)
            val pager = editor.currentScreen as PagerScreenFragment
            pager.selectPageOf(Screen.DEVICE_VIDEO_PICKER)
            val gallery = waitFor("the gallery") { (0 until pager.fragments.size()).map { pager.fragments.valueAt(it) }
                .filterIsInstance<RecyclerListFragment2<*>>().firstOrNull { it.screen == Screen.DEVICE_VIDEO_PICKER && it.items.isNotEmpty() } }
            laidOutRows(gallery.recyclerView).first().performClick()
            // The clip becomes a video project, opened in the video editor; saved there, it is put together and uploaded.
            val opened = waitFor("the video editor") { shadowOf(editor).nextStartedActivity?.takeIf { it.component?.className == com.dorderio.dynamic.VideoEditorActivity::class.java.name } }
            val video = Robolectric.buildActivity(com.dorderio.dynamic.VideoEditorActivity::class.java, opened).setup().get()
            video.findViewById<View>(R.id.bDownloadP)!!.performClick()
            val assembled = waitFor("the video put together") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.takeIf { it.component?.className == com.dorderio.dynamic.VideoAssemblyService::class.java.name } }
            Robolectric.buildService(com.dorderio.dynamic.VideoAssemblyService::class.java, assembled).create().startCommand(0, 1)
            val upload = waitFor("the upload started") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.takeIf { it.component?.className == com.dorderio.app.network.VideoUploadService::class.java.name } }
            com.dorderio.dynamic.DeviceMedia.made(java.io.File(upload.getStringExtra("item")!!), 3_000)
            Robolectric.buildService(com.dorderio.app.network.VideoUploadService::class.java, upload).create().startCommand(0, 1)
            val asset = waitFor("the clip stored") { synchronized(backend.store) { backend.store.assets.rows.values.firstOrNull { it.get("kind").asString == "videos" } } }
            val script = waitFor("the clip placed") { editor.page().scripts.lastOrNull { it.startsWith("AppBridge.design.create('video'") } }
            val source = JSONObject(script.substringAfter(", ").removeSuffix(")")).getString("source")
            assertTrue(source, source.endsWith(asset.getAsJsonObject("data").get("file").asString.substringAfterLast('/')))
        } finally {
            com.dorderio.dynamic.DeviceMedia.reset()
        }
    }

    private fun findEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEditText(group.getChildAt(it)) } }

    @Test
    fun replacesTheSelectedImageWithAPickedPhoto() {
        val editor = loadedEditor()
        editor.post("design.selection.changed", JSONArray().put(JSONObject().put("id", "i1").put("type", "image").put("width", 200).put("height", 100)).toString())
        editor.onItemClick(editor.findViewById(R.id.rv)!!, editor.items.indexOfFirst { it.type == ElementActionType.ReplaceImage })
        waitFor { editor.currentScreen is PagerScreenFragment }
        assertEquals(Screen.PULL_OUT_PHOTO_PICKER, editor.currentScreen?.screen)
        assertTrue((editor.currentScreen as PagerScreenFragment).pageItems.containsAll(listOf(Screen.ONLINE_PHOTO_PICKER, Screen.DEVICE_PHOTO_PICKER, Screen.BRAND_KIT_IMAGES)))
        // A photo of the device, as the gallery page hands it to the editor.
        val file = File(editor.cacheDir, "photo.png")
        file.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        Event("cmdMediaSelected", media = Media(Media.typeLocalUrl).apply { url = file.path; fileUrl = file.path }, flow = MediaPickingFlow.EDITOR_IMAGE).post(0L)

        val script = waitFor("the image replaced") { editor.page().scripts.lastOrNull { it.startsWith("AppBridge.design.set('i1', ") } }
        // Its source: the photo itself, or its address once uploaded.
        assertTrue(script, JSONObject(script.substringAfter(", ").removeSuffix(")")).getJSONObject("source").run { has("base_64") || has("url") })
        assertTrue(editor.page().scripts.toString(), editor.page().scripts.none { it.startsWith("AppBridge.design.create") })
    }

    @Test
    fun setsAPickedBackgroundColourAndImage() {
        val editor = loadedEditor()
        editor.post("design.selection.changed", JSONArray().put(JSONObject().put("id", "bg1").put("type", "background")).toString())
        editor.onItemClick(editor.findViewById(R.id.rv)!!, editor.items.indexOfFirst { it.type == ElementActionType.ReplaceImage })
        waitFor { editor.currentScreen is PagerScreenFragment }
        assertEquals(Screen.PULL_OUT_PHOTO_PICKER, editor.currentScreen?.screen)
        val backgrounds = editor.pickerPage<BackgroundPicker>(Screen.BACKGROUND_PICKER)
        laidOutRows(backgrounds.recyclerView)[backgrounds.toAdapterPosition(backgrounds.items.indexOfFirst { (it as EditorElement).id == "id_color" })].performClick()
        val colors = waitFor("the colours") { allFragments(editor).filterIsInstance<PullOutColorPicker>().firstOrNull { p -> p.isResumed && p.items.any { !it.section && it.palette == null && it.color != 0 } } }
        val position = colors.items.indexOfFirst { !it.section && it.palette == null && it.color != 0 }
        colors.onItemClick(View(editor), position)
        waitFor("the colour set") { editor.page().scripts.lastOrNull() == "AppBridge.design.set('background', {'color' : '${colors.items[position].color.toHexString()}'})" }

        editor.onItemClick(editor.findViewById(R.id.rv)!!, editor.items.indexOfFirst { it.type == ElementActionType.ReplaceImage })
        val library = editor.pickerPage<BackgroundPicker>(Screen.BACKGROUND_PICKER)
        laidOutRows(library.recyclerView)[library.toAdapterPosition(library.items.indexOfFirst { (it as EditorElement).id == "3" })].performClick()
        val script = waitFor("the image set") { editor.page().scripts.lastOrNull { it.startsWith("AppBridge.design.set('bg1', ") } }
        assertEquals(library.items.first { (it as EditorElement).id == "3" }.url, JSONObject(script.substringAfter(", ").removeSuffix(")")).getString("url"))
    }

    @Test
    fun undoesAndRedoesAnAddedElement() {
        val editor = loadedEditor()
        val stickers = editor.findViewById<StickerView>(R.id.stickerView)!!
        val font = app.callbacks2.AppConfig.defaultFonts.first()
        stickers.addSticker(TextSticker(TextSettings(FontSettings(font, font.findClosestStyle(400, false), false, true), 32f), "Hello"))
        assertEquals(1, stickers.stickerCount)
        editor.findViewById<View>(R.id.bUndoP)!!.performClick()
        waitFor { stickers.stickerCount == 0 }
        assertEquals(0, stickers.stickerCount)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        editor.findViewById<View>(R.id.bRedoP)!!.performClick()
        waitFor { stickers.stickerCount == 1 }
        assertEquals("Hello", (stickers.stickers.single() as TextSticker).text)
    }

    /** The picker page of [screen] in the open picker, once it lists items. */
    private inline fun <reified T : RecyclerListFragment2<*>> DesignEditorActivity.pickerPage(screen: Screen): T {
        val pager = currentScreen as PagerScreenFragment
        pager.selectPageOf(screen)
        return waitFor("the items of $screen") { (0 until pager.fragments.size()).map { pager.fragments.valueAt(it) }.filterIsInstance<T>().firstOrNull { it.items.isNotEmpty() } }
    }

    // The stock stickers themselves come from the marketplace search
    @Test
    fun offersStockStickersByCategory() {
        val editor = loadedEditor()
        val pages = editor.openPicker(R.id.bElementsP)
        assertEquals(Screen.PULL_OUT_ELEMENT_PICKER, editor.currentScreen?.screen)
        assertTrue(pages.toString(), pages.containsAll(listOf(Screen.STICKER_PICKER, Screen.SHAPE_PICKER)))
        val pager = editor.currentScreen as PagerScreenFragment
        pager.selectPageOf(Screen.STICKER_PICKER)
        val stickers = waitFor("the sticker categories") { (0 until pager.fragments.size()).map { pager.fragments.valueAt(it) }.filterIsInstance<StickerPicker>().firstOrNull { it.categoryList.size > 1 } }
        assertEquals(listOf("Nature", "Party"), stickers.categoryList.drop(1))
        // The category row leads the list.
        val spinner = laidOutRows(stickers.recyclerView).first().findViewById<android.widget.Spinner>(R.id.sCategories)
        assertEquals(View.VISIBLE, spinner.visibility)
        // A category picked lays out the library's stickers of it below the row, not the stock search's, nor later.
        spinner.setSelection(1)
        fun shown() = laidOutRows(stickers.recyclerView).mapNotNull { (it.findViewById<View?>(R.id.ivImage)?.tag as? EditorElement)?.let { e -> "${e.id} ${e.description}" } }
        waitFor("the Nature stickers") { shown() == listOf("1 Sun", "2 Leaf") }
        settle(1_000)
        assertEquals(listOf("1 Sun", "2 Leaf"), shown())
        // The Sun tapped is placed on the page, drawn from its file in the library.
        laidOutRows(stickers.recyclerView)[stickers.toAdapterPosition(0)].performClick()
        val script = waitFor("the sticker placed") { editor.page().scripts.lastOrNull { it.startsWith("AppBridge.design.create('image'") } }
        assertTrue(script, JSONObject(script.substringAfter(", ").removeSuffix(")")).getJSONObject("source").getString("url").endsWith("/assets/library/stickers/1.svg"))
    }

    @Test
    fun placesAFreeStockVector() {
        val editor = loadedEditor()
        editor.openPicker(R.id.bElementsP)
        val pager = editor.currentScreen as PagerScreenFragment
        pager.selectPageOf(Screen.STICKER_PICKER)
        val stickers = waitFor("the stock stickers") { (0 until pager.fragments.size()).map { pager.fragments.valueAt(it) }.filterIsInstance<StickerPicker>().firstOrNull { it.isResumed } }
        // The user searches the stock for a star.
        editor.findViewById<EditText>(R.id.etOnlineSearch)!!.apply { setText("star"); onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) }
        val star = waitFor("the stock vectors") { stickers.items.indexOfFirst { it.description == "Star icon" }.takeIf { it >= 0 } }
        laidOutRows(stickers.recyclerView)[stickers.toAdapterPosition(star)].performClick()

        // Free: its licence is granted, not paid for, and the vector is placed.
        val licence = waitFor("the licence") { synchronized(backend.store) { backend.store.requests.rows.values.firstOrNull { it.get("kind").asString == "licence" } } }
        assertEquals("photodexia-3101", licence.get("licence_id").asString)
        val script = waitFor("the vector placed") { editor.page().scripts.lastOrNull { it.startsWith("AppBridge.design.create('image', ") } }
        assertEquals("https://static.assets.example/stock/3101.png", JSONObject(script.substringAfter(", ").removeSuffix(")")).getJSONObject("source").getString("url"))
        // "Processing" is over, and the design stays open.
        assertTrue(!editor.isProgressShowing() && !editor.isFinishing)
    }

    @Test
    fun addsATextBannerToThePage() {
        val editor = loadedEditor()
        assertEquals(listOf(Screen.TEXT_BANNER_PICKER, Screen.BRAND_KIT_TEXTS), editor.openPicker(R.id.bTextsP))
        val banners = editor.pickerPage<TextBannerPicker>(Screen.TEXT_BANNER_PICKER)
        val position = banners.items.indexOfFirst { it.description == "Save the date" }
        laidOutRows(banners.recyclerView)[banners.toAdapterPosition(position)].performClick()

        val script = waitFor("the banner placed") { editor.page().scripts.lastOrNull { it.startsWith("AppBridge.design.create('sticker'") } }
        assertEquals("4", JSONObject(script.substringAfter(", ").substringBeforeLast(")").substringBefore(", function")).getString("sticker_id"))
    }

    @Test
    fun restoresChangesCachedFromTheLastTime() {
        val editor = loadedEditor()
        // The last session cached the page's unsaved changes, version 1, as ordinary SVG markup.
        val svg = "<svg xmlns=\"http://www.w3.org/2000/svg\">\n<rect width=\"10\"/></svg>"
        StoreHistoryVersion(editor.project!!.pages.first(), 1, editor)(JSONObject(), null, svg)
        // The page tells its history; the app, finding its version 0 older, offers the cached changes.
        editor.post("page.history", JSONObject().put("version", 0).toString())
        waitFor("the restore prompt") { clickTextInDialog("Restore changes") }
        val script = waitFor("the changes restored") { editor.page().scripts.lastOrNull { it.startsWith("AppBridge.editor.call('history', 'restore', ") } }
        assertEquals(svg, JSONTokener(script.substringAfter("'restore', ").removeSuffix(")")).nextValue())
    }

    @Test
    fun addsAPickedShapeToThePage() {
        val editor = loadedEditor()
        val pages = editor.openPicker(R.id.bElementsP)
        assertTrue(pages.toString(), pages.contains(Screen.SHAPE_PICKER))
        val pager = editor.currentScreen as PagerScreenFragment
        pager.selectPageOf(Screen.SHAPE_PICKER)
        val shapes = { (0 until pager.fragments.size()).map { pager.fragments.valueAt(it) }.filterIsInstance<ShapePicker>().firstOrNull() }
        waitFor { shapes()?.items?.isNotEmpty() == true }
        val picker = shapes()!!
        laidOutRows(picker.recyclerView)[picker.toAdapterPosition(0)].performClick()
        waitFor { editor.page().scripts.any { it.startsWith("AppBridge.design.create('shape'") } }
        val shape = JSONObject(editor.page().scripts.last { it.startsWith("AppBridge.design.create('shape'") }.substringAfter(", ").removeSuffix(")"))
        assertEquals("0", shape.getString("shape_id"))
        assertEquals(390.0, shape.getJSONObject("size").getDouble("width"), 0.5)
    }
}
