package com.dorderio.app.activity.main

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import org.robolectric.shadows.ShadowDialog
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.activity.ResizeActivity
import com.dorderio.app.fragments.editor.FormatSelection
import com.dorderio.app.fragments.editor.PageOrder
import android.widget.TextView
import backend.str
import com.dorderio.app.clickText
import com.dorderio.app.laidOutRows
import com.dorderio.app.fragments.Templates
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.webkit.ValueCallback
import android.webkit.WebView
import app.dialogs.ServerUrls
import app.display.ResourceHelper
import backend.obj
import backend.session
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.Screen
import com.dorderio.app.allFragments
import com.dorderio.app.fragments.editor.FontPicker
import com.dorderio.app.fragments.editor.PullOutAnimations
import com.dorderio.app.fragments.editor.PullOutColorPicker
import com.dorderio.app.fragments.editor.PullOutTextEditor
import com.dorderio.app.fragments.editor.SimpleEditor
import com.dorderio.app.fragments.editor.PullOutHistory
import com.dorderio.app.model.ElementActionType
import com.dorderio.app.utilities.processJsonResponse
import com.dorderio.app.utilities.updateConfig
import com.dorderio.app.utilities.fetchConfig
import com.dorderio.app.utilities.fetchStandardSizesIfStale
import com.dorderio.app.model.Cache
import com.dorderio.app.Dorderio
import com.dorderio.app.waitFor
import com.dorderio.app.settle
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.core.fragment.PagerScreenFragment
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.invitations.R
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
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

/** The web editor page as the test plays it: every script the app runs in it is kept. */
@Implements(WebView::class)
class EditorPageWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()
    /** The callback of each script, through which the page answers it. */
    val answers = mutableMapOf<String, ValueCallback<String>?>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        answers[script] = callback
        super.evaluateJavascript(script, callback)
    }
}

/** E. The design editor: a web page driven through AppBridge, with the app's panels around it. */
@RunWith(AppTestRunner::class)
@Config(shadows = [EditorPageWebView::class])
class DesignEditorActivityTest {
    @get:Rule
    val backend = Backend()
    private lateinit var token: String
    private lateinit var user: JsonObject

    @Before
    fun signIn() {
        user = backend.store.users.add(obj("email" to "ed@example.com", "first_name" to "Ed", "password" to "x", "hash" to "h1", "validated" to true,
            "credit" to 0, "roles" to listOf("ROLE_USER"), "details" to emptyList<Any>()))
        backend.store.memberships.add(obj("company" to 1, "user" to user.get("id").asLong, "role" to "member", "status" to 1))
        val session = JSONObject(backend.store.session(user).toString())
        token = session.getString("token")
        RuntimeEnvironment.getApplication().processJsonResponse(session, updateUi = false)
    }



    /** A design made from the first template, as the backend answers the app. */
    private fun createDesign(): JSONObject {
        val connection = URL(backend.url + "brand/companies/1/designs").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.setRequestProperty("Cookie", "user_token=$token; user_hash=h1")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write("{\"template\":1000}".toByteArray()) }
        return JSONObject(connection.inputStream.reader().readText())
    }

    private lateinit var controller: ActivityController<DesignEditorActivity>

    private fun open(design: JSONObject) = Robolectric.buildActivity(DesignEditorActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DesignEditorActivity::class.java).putExtra("argProjectId", design.getString("encoded_id"))).setup().also { controller = it }.get()

    /** The editor goes with its test, so that no later test's events reach it. */
    @After
    fun closeEditor() {
        if (::controller.isInitialized && !controller.get().isDestroyed) controller.pause().stop().destroy()
    }

    private fun DesignEditorActivity.page() = Shadow.extract<EditorPageWebView>(findViewById<WebView>(R.id.webView))

    /** The page posts an event through the bridge the app gave it. */
    private fun DesignEditorActivity.post(event: String, json: String?) {
        (page().getJavascriptInterface("AndroidAppBridge") as DesignEditorActivity.AppBridgeReceiver).postEvent(event, json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private lateinit var design: JSONObject

    /** The editor with its page loaded: the page said so, and the project was fetched. */
    private fun loadedEditor(made: JSONObject = createDesign()): DesignEditorActivity {
        design = made
        val editor = open(design)
        waitFor { editor.page().lastLoadedUrl != null }
        editor.post("editor.loaded", JSONObject().put("book_id", design.getString("encoded_id")).toString())
        waitFor { editor.project != null }
        return editor
    }

    private fun DesignEditorActivity.select(vararg elements: JSONObject) = post("design.selection.changed", JSONArray(elements.toList()).toString())

    /** Taps an action of the element bar, or one in the popup of [parent]. */
    private fun DesignEditorActivity.tap(type: ElementActionType, parent: ElementActionType? = null) {
        val position = items.indexOfFirst { it.type == (parent ?: type) }
        assertTrue("${parent ?: type} offered in ${items.map { it.type }}", position >= 0)
        if (parent == null)
            onItemClick(findViewById(R.id.rv)!!, position)
        else
            processElementAction(items[position].children.first { it.type == type }, position, items[position])
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val text = JSONObject().put("id", "t1").put("type", "text").put("text", "Hello").put("font", JSONObject().put("family", "Roboto").put("size", 20))
    private val image = JSONObject().put("id", "i1").put("type", "image").put("width", 200).put("height", 100)

    @Test
    fun opensTheDesignsEditorPage() {
        val editor = loadedEditor()
        assertEquals("${ServerUrls.baseUrl}editor/${design.getString("encoded_id")}?page=1&app=android", editor.page().lastLoadedUrl)
        assertEquals("Birthday party", editor.project!!.getTitle())
    }

    @Test
    fun makesTheSelectedTextBold() {
        val editor = loadedEditor()
        editor.select(text)
        editor.tap(ElementActionType.Bold, ElementActionType.TextStyleAll)
        assertEquals("AppBridge.design.call('bold', ['t1'])", editor.page().scripts.last())
    }

    @Test
    fun editsTheSelectedTextsContentFontAndSize() {
        val editor = loadedEditor()
        editor.select(text)
        editor.tap(ElementActionType.EditText)
        val panel = waitFor("the text panel") { allFragments(editor).filterIsInstance<PullOutTextEditor>().firstOrNull { it.isResumed } }
        panel.view!!.findViewById<EditText>(R.id.editText).setText("Hello there")
        waitFor("the text sent") { editor.page().scripts.lastOrNull() == "AppBridge.design.set('t1', {\"content\":\"Hello there\"})" }

        panel.view!!.findViewById<View>(R.id.ivEditorShowFont).performClick()
        // The app's font families, then the Google fonts of config/fonts.json, each a row with its name.
        val fonts = waitFor("the fonts listed") { allFragments(editor).filterIsInstance<FontPicker>().firstOrNull { it.isResumed && it.items.size > 1 } }
        val serif = fonts.items.indexOfFirst { it.family == "DejaVu Serif" }
        val row = laidOutRows(fonts.recyclerView)[fonts.toAdapterPosition(serif)]
        assertEquals("DejaVu Serif", row.findViewById<android.widget.TextView>(R.id.tvFontFamily).text.toString())
        row.performClick()
        waitFor("the font sent") { editor.page().scripts.lastOrNull() == "AppBridge.design.set('t1', {\"font\":{\"family\":\"DejaVu Serif\",\"style\":\"normal\",\"weight\":400}})" }

        editor.tap(ElementActionType.FontSize)
        val size = waitFor("the size slider") { editor.findViewById<SeekBar>(R.id.sbValue) }
        size.progress = 36
        shadowOf(size).onSeekBarChangeListener.onStopTrackingTouch(size)
        waitFor("the size sent") { editor.page().scripts.lastOrNull() == "AppBridge.design.set('t1', {\"font\":{\"size\":36}})" }
    }

    @Test
    fun alignsAndGroupsTheSelectedElements() {
        val editor = loadedEditor()
        editor.select(image)
        editor.tap(ElementActionType.Alignment)
        waitFor("the alignment tools") { editor.findViewById<View>(R.id.bAlignLeft)?.isShown }
        editor.findViewById<View>(R.id.bAlignLeft)!!.performClick()
        assertEquals("AppBridge.design.call('align', ['i1'], {'align': 'left', 'relative_to': 'page', 'margin': 0})", editor.page().scripts.last())

        editor.select(image, text)
        editor.tap(ElementActionType.Group)
        assertEquals("AppBridge.design.call('group', ['i1','t1'])", editor.page().scripts.last())
    }

    @Test
    fun undoesAndRedoesAPageEdit() {
        val editor = loadedEditor()
        editor.select(image)
        editor.tap(ElementActionType.Duplicate)
        editor.findViewById<View>(R.id.bUndoP)!!.performClick()
        assertEquals("AppBridge.editor.call('history', 'undo')", editor.page().scripts.last())
        editor.findViewById<View>(R.id.bRedoP)!!.performClick()
        assertEquals("AppBridge.editor.call('history', 'redo')", editor.page().scripts.last())
    }

    // The editor's own page, then the page selected in its Pages pull-out
    @Test
    fun changesTheTemplateOfTheCurrentPage() {
        // The settings and sizes the app loads at sign-in and on the home screen
        RuntimeEnvironment.getApplication().run { fetchConfig { }; fetchStandardSizesIfStale { } }
        waitFor("the settings") { Dorderio.config != null && Cache.teams.isNotEmpty() }
        val editor = loadedEditor(JSONObject(backend.design(user, "Party", pages = 3).toString()))
        editor.select(JSONObject().put("id", "page").put("type", "page"))
        editor.tap(ElementActionType.PageChangeTemplate)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val picking = waitFor("the template picker") { shadowOf(editor).nextStartedActivityForResult }
        assertEquals(PickTemplateActivity::class.java.name, picking.intent.component!!.className)
        val picker = pickInvitation(picking.intent)

        // The first page, the editor's current one, has the template's page in its place.
        val pages = backend.store.designs[design.getLong("id")]!!.get("pages").asJsonArray.map { it.asJsonObject.get("content").asString }
        assertEquals(listOf("Birthday party", "<svg/>", "<svg/>"), pages.map { if (it.contains("Birthday party")) "Birthday party" else it })
        shadowOf(editor).receiveResult(picking.intent, shadowOf(picker).resultCode, null)
        editor.post("editor.loaded", JSONObject().put("book_id", design.getString("encoded_id")).toString())

        // The second page, selected in the Pages pull-out, has the template's page in its place
        val before = storedPageIds()
        val order = editor.selectInPages("2")
        editor.tap(ElementActionType.PageChangeTemplate)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val fromPages = waitFor("the template picker") { shadowOf(editor).nextStartedActivityForResult }
        val picked = pickInvitation(fromPages.intent)
        val stored = storedPageIds()
        assertEquals(listOf(before[0], before[2]), listOf(stored[0], stored[2]))
        assertTrue("a new page 2 in $stored", stored[1] !in before)
        shadowOf(editor).receiveResult(fromPages.intent, shadowOf(picked).resultCode, null)
        // The pull-out lists the stored pages; the editor has them, and loads the new page 2
        waitFor("the pages listed as stored") { order.items.map { it.id }.filter { it != 0L } == stored }
        assertEquals(listOf("1", "2", "3"), order.rows())
        assertEquals(stored, editor.project!!.pages.map { it.id })
        waitFor("the page reloaded") { editor.page().lastLoadedUrl?.endsWith("?page=2&app=android") }
    }

    /** The template picker the editor opened: the first invitation picked there. */
    private fun pickInvitation(intent: Intent): PickTemplateActivity {
        val picker = Robolectric.buildActivity(PickTemplateActivity::class.java, intent).setup().get()
        waitFor("the categories") { clickText(picker, "Invitations") }
        val templates = waitFor("templates listed") { allFragments(picker).filterIsInstance<Templates>().firstOrNull { it.isVisible && it.itemList.isNotEmpty() } }
        laidOutRows(templates.recyclerView).first().performClick()
        waitFor("the picker closed") { picker.isFinishing }
        return picker
    }

    /** The stored pages' ids. */
    private fun storedPageIds() = backend.store.designs[design.getLong("id")]!!.getAsJsonArray("pages").map { it.asJsonObject.get("id").asLong }

    @Test
    fun resizesTheCurrentPageToAStandardSize() {
        val editor = loadedEditor(JSONObject(backend.design(user, "Party", pages = 2).toString()))
        val pageIds = design.getJSONArray("pages").let { pages -> List(2) { pages.getJSONObject(it).getLong("id") } }
        // The user went to the second page: the page says so
        editor.post("page.info", JSONObject().put("design_id", pageIds[1]).toString())
        editor.select(JSONObject().put("id", "page").put("type", "page"))
        editor.tap(ElementActionType.PageResize)
        // The page is saved first, as the page answers
        waitFor("the page saved") { editor.page().scripts.lastOrNull() == "AppBridge.editor.call('page', {'save': {'auto': false}})" }
        editor.post("page.saved", "{}")
        val opened = waitFor("the sizes opened") { shadowOf(editor).nextStartedActivityForResult }
        val resize = pickLetter(opened.intent)
        waitFor("the page resized") { storedSizes() == listOf("5x7 in", "8.5x11 in") }
        assertTrue(resize.isFinishing)

        // Back in the editor, its page is loaded anew at the second page, of the new size
        shadowOf(editor).receiveResult(opened.intent, shadowOf(resize).resultCode, null)
        waitFor("the page reloaded") { editor.page().lastLoadedUrl?.endsWith("?page=2&app=android") }
        editor.post("editor.loaded", JSONObject().put("book_id", design.getString("encoded_id")).toString())
        assertEquals(listOf("5.0x7.0 in", "8.5x11.0 in"), editor.project!!.pages.map { "${it.width}x${it.height} ${it.unit}" })
        assertEquals(listOf("5x7 in", "8.5x11 in"), storedSizes())
    }

    /** The sizes screen the editor opened: Print, then Letter picked there. */
    private fun pickLetter(intent: Intent): ResizeActivity {
        val resize = Robolectric.buildActivity(ResizeActivity::class.java, intent).setup().get()
        val sizes = waitFor("the standard sizes") { (resize.currentScreen as? FormatSelection)?.takeIf { !it.isLoading && it.items.isNotEmpty() } }
        fun row(text: String) = laidOutRows(sizes.recyclerView).first { it.findViewById<TextView>(R.id.tvName)?.text?.toString() == text }
        row("Print").performClick()
        row("Letter (8.5 × 11 in)").performClick()
        return resize
    }

    /** The stored pages' sizes. */
    private fun storedSizes() = backend.store.designs[design.getLong("id")]!!.getAsJsonArray("pages").map { it.asJsonObject.let { p -> "${p.str("width")}x${p.str("height")} ${p.str("unit")}" } }

    /** The page answers a save it is asked for. */
    private fun DesignEditorActivity.saved() = settle().also { if (page().scripts.last() == "AppBridge.editor.call('page', {'save': {'auto': false}})") post("page.saved", "{}") }

    /** Pages opened from the editor's bar; then a page tapped there. */
    private fun DesignEditorActivity.selectInPages(number: String): PageOrder {
        val before = currentScreen
        findViewById<View>(R.id.bPagesP)!!.performClick()
        saved()
        val order = waitFor("the pages") { (currentScreen as? PageOrder)?.takeIf { it !== before && it.rows() == listOf("1", "2", "3") } }
        settle()
        laidOutRows(order.recyclerView).first { it.findViewById<TextView>(R.id.tvPage)?.text?.toString() == number }.performClick()
        settle()
        return order
    }

    /** The page numbers of the rows laid out in the page order. */
    private fun PageOrder.rows() = laidOutRows(recyclerView).mapNotNull { it.findViewById<TextView>(R.id.tvPage)?.text?.toString() }

    // The page order opened in the editor
    @Test
    fun resizesAndDuplicatesThePageSelectedInThePageOrder() {
        // The settings and sizes the app loads at sign-in and on the home screen
        RuntimeEnvironment.getApplication().run { fetchConfig { }; fetchStandardSizesIfStale { } }
        waitFor("the settings") { Dorderio.config != null && Cache.teams.isNotEmpty() }
        val editor = loadedEditor(JSONObject(backend.design(user, "Party", pages = 3).toString()))
        val pageIds = design.getJSONArray("pages").let { pages -> List(3) { pages.getJSONObject(it).getLong("id") } }

        // The second page selected in the pages, the editor on the first
        editor.selectInPages("2")
        editor.tap(ElementActionType.PageResize)
        editor.saved()
        settle()
        val opened = shadowOf(editor).nextStartedActivityForResult
        assertEquals("one sizes screen", listOf(ResizeActivity::class.java.name), generateSequence { shadowOf(editor).nextStartedActivity }.map { it.component!!.className }.toList())
        val resize = pickLetter(opened.intent)
        waitFor("the page resized") { storedSizes() == listOf("5x7 in", "8.5x11 in", "5x7 in") }

        // Back in the editor, the second page is loaded at its new size
        shadowOf(editor).receiveResult(opened.intent, shadowOf(resize).resultCode, null)
        waitFor("the page reloaded") { editor.page().lastLoadedUrl?.endsWith("?page=2&app=android") }
        editor.post("editor.loaded", JSONObject().put("book_id", design.getString("encoded_id")).toString())
        assertEquals(listOf("5.0x7.0 in", "8.5x11.0 in", "5.0x7.0 in"), editor.project!!.pages.map { "${it.width}x${it.height} ${it.unit}" })
        // The pages closed with the pick: no empty "Manage pages" panel left over the editor
        assertTrue("the pages closed", !editor.pullOutState.shown && editor.findViewById<View>(R.id.tvPickerTitle)!!.visibility == View.GONE)

        // Duplicate on the editor's own page, the pages (the third selected there) pulled down: that page alone is copied
        editor.selectInPages("3")
        editor.onOffsetChanged(editor.appBarLayout, -200)
        editor.onOffsetChanged(editor.appBarLayout, 0)
        assertTrue("the pages closed", !editor.pullOutState.shown)
        editor.select(JSONObject().put("id", "page").put("type", "page"))
        var before = editor.page().scripts.size
        editor.tap(ElementActionType.PageDuplicate)
        assertEquals(listOf("AppBridge.editor.call('page', 'duplicate')"), editor.page().scripts.drop(before))

        // Duplicate on the third page selected in the pages: it is copied once
        editor.selectInPages("3")
        before = editor.page().scripts.size
        editor.tap(ElementActionType.PageDuplicate)
        assertEquals(listOf("AppBridge.project.call('design', 'copy', {'design_id': ${pageIds[2]}} );"), editor.page().scripts.drop(before))
    }

    @Test
    fun deletesAndDuplicatesTheSelectedElement() {
        val editor = loadedEditor()
        editor.select(image)
        editor.tap(ElementActionType.Duplicate)
        assertEquals("AppBridge.design.call('duplicate', ['i1'])", editor.page().scripts.last())
        editor.tap(ElementActionType.Delete)
        assertTrue(editor.page().scripts.last(), editor.page().scripts.last().contains("i1"))
    }

    @Test
    fun savesTheDesignOnBackAndReturnsIt() {
        val editor = loadedEditor()
        editor.select(text)
        editor.tap(ElementActionType.Italic, ElementActionType.TextStyleAll)
        editor.onBackPressed()
        assertEquals("AppBridge.editor.call('page', {'save': {'auto': false}})", editor.page().scripts.last())
        editor.post("page.saved", "{}")
        waitFor { editor.isFinishing }
        assertTrue(editor.isFinishing)
        assertEquals(design.getString("encoded_id"), JSONObject(shadowOf(editor).resultIntent.getStringExtra("argProject")!!).getString("encoded_id"))
    }

    @Test
    fun colorsTheSelectedTextWithAPickedColor() {
        val editor = loadedEditor()
        editor.select(text)
        editor.tap(ElementActionType.TextColor)
        waitFor { editor.currentScreen is PullOutColorPicker }
        val picker = editor.currentScreen as PullOutColorPicker
        waitFor { picker.items.any { !it.section && it.palette == null && it.color != 0 } }
        val position = picker.items.indexOfFirst { !it.section && it.palette == null && it.color != 0 }
        picker.onItemClick(View(editor), position)
        shadowOf(Looper.getMainLooper()).idle()
        val hex = ResourceHelper.toHexString(picker.items[position].color)
        assertTrue(editor.page().scripts.last(), editor.page().scripts.last().contains("'color': '$hex'"))
    }

    @Test
    fun animatesTheSelectedElement() {
        // The app's settings, with the animations, as signing in fetches them.
        var configured = false
        updateConfig(RuntimeEnvironment.getApplication()) { configured = true }
        waitFor("the settings") { configured }
        val editor = loadedEditor()
        editor.select(image)
        editor.tap(ElementActionType.Animate)
        val panel = waitFor("the animations") { allFragments(editor).filterIsInstance<PullOutAnimations>().firstOrNull { it.isResumed && "fade" in it.items } }
        // Shown in the pull-out, under its title
        fun inPullOut() = editor.pullOutState.shown && panel.id == R.id.rlPullOutContainer && panel.view!!.isShown &&
            editor.findViewById<TextView>(R.id.tvPickerTitle)!!.let { it.isShown && it.text.toString() == "Page animations Beta" }
        assertTrue("the animations in the pull-out", inPullOut())
        val row = laidOutRows(panel.recyclerView).first { it.findViewById<TextView>(R.id.bAnimation)?.text?.toString() == "fade" }
        row.findViewById<View>(R.id.bAnimation).performClick()

        val script = waitFor("the animation sent") { editor.page().scripts.lastOrNull { it.startsWith("AppBridge.editor.call('page', ") } }
        val properties = JSONObject(script.substringAfter(", ").removeSuffix(")")).getJSONObject("properties").getJSONObject("properties")
        assertEquals("fade", properties.getJSONObject("elementAnimations").getString("i1"))
        settle()
        assertTrue("the animations still open", inPullOut())
    }

    @Test
    fun cropsTheSelectedImageWithTheCropControls() {
        val editor = loadedEditor()
        editor.select(image)
        editor.tap(ElementActionType.Crop)
        assertEquals("AppBridge.design.call('i1', 'crop')", editor.page().scripts.last())
        editor.post("design.image.crop.start", "{}")
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.rlEditorAction)!!.visibility)
        editor.findViewById<View>(R.id.bAccept)!!.performClick()
        assertEquals("AppBridge.editor.call('crop', 'apply')", editor.page().scripts.last())
        assertEquals(View.GONE, editor.findViewById<View>(R.id.rlEditorAction)!!.visibility)
    }

    @Test
    fun findsAndReplacesTextInTheSelectionsLayers() {
        val editor = loadedEditor()
        val other = JSONObject(text.toString()).put("id", "t2").put("text", "Hello again")
        editor.select(text, other)
        editor.tap(ElementActionType.Layers)
        val panel = waitFor("the layers") { allFragments(editor).filterIsInstance<SimpleEditor>().firstOrNull { it.isResumed && it.layerElements?.size == 2 } }
        assertEquals(View.VISIBLE, editor.findViewById<View>(R.id.layersContainer)!!.visibility)
        panel.view!!.findViewById<EditText>(R.id.etSearch).setText("hello")
        panel.view!!.findViewById<EditText>(R.id.etReplace).setText("Bye")
        waitFor("the first match") { panel.selectedLayerIndex == 0 }
        panel.view!!.findViewById<View>(R.id.bReplace).performClick()
        waitFor("the first replaced") { editor.page().scripts.lastOrNull() == "AppBridge.design.set('t1', {\"content\":\"Bye\"})" }
        panel.view!!.findViewById<View>(R.id.bReplaceAll).performClick()
        waitFor("the second replaced") { editor.page().scripts.lastOrNull() == "AppBridge.design.set('t2', {\"content\":\"Bye again\"})" }
    }

    // Back from a late match on a long page 1 to the shorter page 2
    @Test
    fun searchesTheLayersOfThePageOfferedAtTheStart() {
        val editor = loadedEditor(JSONObject(backend.design(user, "Party", pages = 2).toString()))
        fun layer(id: String, words: String) = JSONObject(text.toString()).put("id", id).put("text", words)
        editor.select(layer("t1", "Dear"), layer("t2", "friends"), layer("t3", "come"), layer("t4", "Hello"))
        editor.tap(ElementActionType.Layers)
        val panel = waitFor("the layers") { allFragments(editor).filterIsInstance<SimpleEditor>().firstOrNull { it.isResumed && it.layerElements?.size == 4 } }
        panel.view!!.findViewById<EditText>(R.id.etSearch).setText("hello")
        waitFor("the late match") { panel.selectedLayerIndex == 3 }
        panel.view!!.findViewById<View>(R.id.bPrevious).performClick()
        waitFor("the snackbar's action") { clickText(editor, "Search page 2") }
        // The editor on page 2, its two layers selected; the page tells the app which page it is on
        editor.select(layer("p1", "Hello there"), layer("p2", "Party"))
        editor.post("page.changed", "{}")
        editor.page().answers.getValue("AppBridge.editor.get('page', 'current_id')")!!.onReceiveValue("${design.getJSONArray("pages").getJSONObject(1).getLong("id")}")
        waitFor("page 2's match, from its last layer") { panel.layerElements?.getOrNull(panel.selectedLayerIndex)?.id == "p1" }
    }

    @Test
    fun removesTheBackgroundOfTwoImages() {
        // The user's workspaces, as the app fetches them once signed in: a workspace has the background remover.
        val workspace = backend.store.companies.add(obj("name" to "Acme", "domain" to "acme", "logo" to null))
        backend.store.memberships.add(obj("company" to workspace.get("id").asLong, "user" to user.get("id").asLong, "role" to "member", "status" to 1))
        var fetched = false
        RuntimeEnvironment.getApplication().fetchCompanies { ok, _, _ -> fetched = ok }
        waitFor("the workspaces") { fetched }
        val editor = loadedEditor()
        for (id in listOf("i1", "i2")) {
            editor.select(JSONObject(image.toString()).put("id", id))
            editor.tap(ElementActionType.RemoveBackground)
            assertEquals("AppBridge.design.call('$id', 'remove_background')", editor.page().scripts.last())
            assertEquals(listOf(id), editor.backgroundIds)
            // The page removes it (its engine) and tells the app.
            editor.post("design.image.removeBackground.success", JSONObject().put("id", id).toString())
            assertTrue(editor.backgroundIds.isEmpty())
        }
        editor.onBackPressed()
        assertEquals("AppBridge.editor.call('page', {'save': {'auto': false}})", editor.page().scripts.last())
    }

    @Test
    fun reportsAnImportedPdfToSupport() {
        val made = createDesign()
        backend.store.designs[made.getLong("id")]!!.addProperty("rawPdf", true)
        val editor = loadedEditor(made)
        waitFor("the report buttons") { editor.findViewById<View>(R.id.bReportPdf)?.isShown }
        editor.findViewById<View>(R.id.bReportPdf)!!.performClick()
        val form = waitFor("the report form") { shadowOf(editor).nextStartedActivity }
        val report = Robolectric.buildActivity(org.rm3l.maoni.ui.MaoniActivity::class.java, form).setup().get()
        settle(300)
        report.findViewById<EditText>(R.id.maoni_content).setText("Remove it")
        report.findViewById<EditText>(R.id.etClaimNotes).setText("It is my book")
        val country = report.findViewById<android.widget.Spinner>(R.id.sClaimCountry)
        // "Global" picked from the country list, by touch.
        shadowOf(country).onTouchListener.onTouch(country, null)
        country.setSelection(2)
        country.onItemSelectedListener!!.onItemSelected(country, null, 2, 2L)
        report.findViewById<android.widget.Spinner>(R.id.sInfringementType).setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        report.findViewById<android.widget.CheckBox>(R.id.cbValidClaim).isChecked = true
        report.findViewById<View>(R.id.maoni_fab).performClick()

        val ticket = waitFor("the ticket") { backend.store.tickets.rows.values.firstOrNull() }
        assertTrue(ticket.toString(), ticket.get("comment").asString.contains("It is my book"))
        // The design and its page go in the ticket's note.
        waitFor("the note") { ticket.getAsJsonArray("notes").toString().contains("project_id: ${design.getString("encoded_id")}") }
        // A PDF reported as badly processed is not asked to be rated.
        editor.findViewById<View>(R.id.bReportBadPdf)!!.performClick()
        assertTrue(com.dorderio.app.utilities.getPrefs().getBoolean("prefsKeyProjectWasRated_${design.getString("encoded_id")}", false))
    }

    @Test
    fun restoresAnEarlierVersionOfThePage() {
        val made = createDesign()
        val page = made.getJSONArray("pages").getJSONObject(0).getLong("id")
        val versions = listOf("<svg>1</svg>" to 3, "<svg>2</svg>" to 2).map { (content, minutes) ->
            backend.store.versions.add(obj("page" to page, "content" to content, "thumbnail" to "v.png", "created_at" to System.currentTimeMillis() - minutes * 60_000))
        }
        val editor = loadedEditor(made)
        editor.findViewById<View>(R.id.bHistoryP)!!.performClick()
        val history = waitFor("the versions") { allFragments(editor).filterIsInstance<PullOutHistory>().firstOrNull { it.isResumed && it.items.size == 2 } }
        // Shown in the pull-out, the newest first
        assertTrue("the versions in the pull-out", editor.pullOutState.shown && history.id == R.id.rlPullOutContainer && history.view!!.isShown)
        val rows = laidOutRows(history.recyclerView)
        assertEquals(listOf("2 minutes ago", "3 minutes ago"), rows.map { it.findViewById<TextView>(R.id.tvAge).text.toString() })
        rows.first { it.findViewById<TextView>(R.id.tvAge).text.toString() == "3 minutes ago" }.performClick()
        waitFor("the version applied") { "AppBridge.editor.call('history', {'apply': ${versions[0].get("id").asString}})" in editor.page().scripts }
        // The pull-out closed with it
        waitFor("the versions closed") { !editor.pullOutState.shown && allFragments(editor).none { it is PullOutHistory } }
    }

    /** Taps a button of the editor's bottom bar; its picker opens with these pages. */
    private fun DesignEditorActivity.openPicker(button: Int): List<Any> {
        findViewById<View>(button)!!.performClick()
        waitFor { currentScreen is PagerScreenFragment }
        return (currentScreen as PagerScreenFragment).pageItems.toList()
    }
}
