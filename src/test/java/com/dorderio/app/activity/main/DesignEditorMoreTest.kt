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
import org.robolectric.shadows.ShadowDialog
import android.webkit.ValueCallback
import android.webkit.WebView
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.settle
import com.dorderio.app.Screen
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.editor.ShapePicker
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.model.Event
import com.dorderio.app.model.FontSettings
import com.dorderio.app.model.Media
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.utilities.setActiveCompany
import com.dorderio.app.waitFor
import com.dorderio.app.widget.stickerView.StickerView
import com.dorderio.app.widget.stickerView.TextSticker
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.invitations.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The web editor page as the test plays it: scripts are kept, and it tells the canvas size it is asked. */
@Implements(WebView::class)
class CanvasPageWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        if (script == "AppBridge.editor.get('canvas', 'size')") callback?.onReceiveValue("{\"width\":800,\"height\":600}")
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

    @After
    fun stopBackend() {
        // The active workspace outlives the test in the app's static state: back to the user's own.
        setActiveCompany(1, true)
    }


    /** The editor with a design made from the first template, its page loaded. */
    private fun loadedEditor(company: Long = 1): DesignEditorActivity {
        val connection = URL(backend.url + "brand/companies/$company/designs").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Cookie", "user_token=$token; user_hash=h1")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{\"template\":1000}".toByteArray()) }
        val design = JSONObject(connection.inputStream.reader().readText())
        val editor = Robolectric.buildActivity(DesignEditorActivity::class.java, Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java)
            .putExtra("argProjectId", design.getString("encoded_id"))).setup().get()
        if (company == 1L) waitFor { editor.page().lastLoadedUrl != null } else settle()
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

    // E16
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

    private fun findEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findEditText(group.getChildAt(it)) } }

    // E4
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
        assertTrue(script, JSONObject(script.substringAfter(", ").removeSuffix(")")).getJSONObject("source").getString("base_64").isNotEmpty())
        assertTrue(editor.page().scripts.toString(), editor.page().scripts.none { it.startsWith("AppBridge.design.create") })
    }

    // E10
    @Test
    fun offersBackgroundsForReplacingThePageBackground() {
        val editor = loadedEditor()
        editor.post("design.selection.changed", JSONArray().put(JSONObject().put("id", "bg1").put("type", "background")).toString())
        val position = editor.items.indexOfFirst { it.type == ElementActionType.ReplaceImage }
        assertTrue("${editor.items.map { it.type }}", position >= 0)
        editor.onItemClick(editor.findViewById(R.id.rv)!!, position)
        waitFor { editor.currentScreen is PagerScreenFragment }
        assertEquals(Screen.PULL_OUT_PHOTO_PICKER, editor.currentScreen?.screen)
        assertTrue((editor.currentScreen as PagerScreenFragment).pageItems.toString(), (editor.currentScreen as PagerScreenFragment).pageItems.contains(Screen.BACKGROUND_PICKER))
    }

    // E13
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

    // E8
    @Test
    fun addsAPickedShapeToThePage() {
        // Stock shapes are offered in a workspace with the marketplace.
        val workspace = backend.store.companies.add(obj("name" to "Acme", "domain" to "acme", "has_marketplace" to true)).get("id").asLong
        backend.store.memberships.add(obj("company" to workspace, "user" to backend.store.users.rows.keys.first(), "role" to "member", "status" to 1))
        var fetched = false
        RuntimeEnvironment.getApplication().fetchCompanies(false) { ok, _, _ -> fetched = ok }
        waitFor { fetched }
        setActiveCompany(workspace.toInt(), false)
        val editor = loadedEditor(workspace)
        val pages = editor.openPicker(R.id.bElementsP)
        assertTrue(pages.toString(), pages.contains(Screen.SHAPE_PICKER))
        val pager = editor.currentScreen as PagerScreenFragment
        pager.selectPageOf(Screen.SHAPE_PICKER)
        val shapes = { (0 until pager.fragments.size()).map { pager.fragments.valueAt(it) }.filterIsInstance<ShapePicker>().firstOrNull() }
        waitFor { shapes()?.items?.isNotEmpty() == true }
        val picker = shapes()!!
        picker.onElementClick(picker.items.first(), View(editor), 0)
        waitFor { editor.page().scripts.any { it.startsWith("AppBridge.design.create('shape'") } }
        val shape = JSONObject(editor.page().scripts.last { it.startsWith("AppBridge.design.create('shape'") }.substringAfter(", ").removeSuffix(")"))
        assertEquals("0", shape.getString("shape_id"))
        assertEquals(390.0, shape.getJSONObject("size").getDouble("width"), 0.5)
    }
}
