package com.dorderio.app

import android.Manifest
import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import backend.fileAt
import com.dorderio.app.activity.PdfPasswordActivity
import com.dorderio.app.activity.main.DesignEditorActivity
import com.dorderio.app.fragments.ConvertFiles
import com.dorderio.app.network.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.shadows.ShadowDialog
import android.app.DownloadManager
import android.content.Context
import android.widget.EditText
import android.widget.CompoundButton
import android.widget.TextView
import app.callbacks2.ExportRawPdfDialog
import app.core.FragmentUtils
import app.model.FileUploadEvent
import app.ui2.PdfProjectsFragment
import backend.obj
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.pdfPasswordStatus
import com.dorderio.core.activity.ContainerActivity
import com.dorderio.core.util.putJsonExtra
import com.dorderio.invitations.R
import com.google.gson.JsonArray
import de.greenrobot.event.EventBus
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType0Font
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
import java.io.File

/** The PDF tools, on PDFs the test makes, against the local backend's PDF engine. */
@RunWith(AppTestRunner::class)
class PdfToolsTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()
    private val events = ArrayList<Event>()

    @Suppress("unused")
    fun onEvent(event: Event) {
        events += event
    }

    @Before
    fun listen() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        EventBus.getDefault().register(this)
    }

    @After
    fun stopListening() = EventBus.getDefault().unregister(this)

    /** A PDF of [pages] A4 pages, each naming its number in an embedded font, protected by [password] when given. */
    private fun pdf(name: String, pages: Int, password: String? = null): File = File(app.cacheDir, name).also { file ->
        PDDocument().use { document ->
            val font = PDType0Font.load(document, File("src/main/res/font/nunito.ttf"))
            repeat(pages) { i ->
                val page = PDPage(PDRectangle.A4).also { document.addPage(it) }
                PDPageContentStream(document, page).use { it.beginText(); it.setFont(font, 24f); it.newLineAtOffset(72f, 720f); it.showText("Page ${i + 1}"); it.endText() }
            }
            password?.let { document.protect(StandardProtectionPolicy(it, it, AccessPermission()).apply { encryptionKeyLength = 128 }) }
            document.save(file)
        }
    }

    private fun screen(screen: Screen): ContainerActivity =
        Robolectric.buildActivity(ContainerActivity::class.java, screen.intent.setClass(app, ContainerActivity::class.java)).setup().get()

    @Test
    fun myPdfsListsTheImportedPdfs() {
        val user = backend.signIn()
        backend.design(user, "menu.pdf", pages = 2).addProperty("is_pdf", true)
        Thread.sleep(5)
        backend.design(user, "flyer.pdf").addProperty("is_pdf", true)

        val activity = screen(Screen.USER_PDFS)
        val list = waitFor("the PDFs listed") { allFragments(activity).filterIsInstance<PdfProjectsFragment>().firstOrNull { it.items.isNotEmpty() } }
        val rows = laidOutRows(list.recyclerView)
        val shown = rows.flatMap { row -> texts(row) }
        assertTrue(shown.toString(), shown.containsAll(listOf("flyer.pdf", "menu.pdf")))
        assertTrue(shown.indexOf("flyer.pdf") < shown.indexOf("menu.pdf"))
    }

    @Test
    fun rawExportWritesTheChosenPagesUnderTheNewPassword() {
        backend.signIn()
        val file = pdf("report.pdf", 3)
        val activity = screen(Screen.USER_PDFS)
        // Opened as the PDF app's viewer opens it for a PDF on the device, with the second page chosen.
        val dialog = DialogScreen.EXPORT_RAW_PDF.create()
        FragmentUtils.getArguments(dialog).apply {
            putJsonExtra("argProject", Project.createProject(file.path, file.name, file.path, null))
            putIntegerArrayList("item", arrayListOf(1))
        }
        activity.showDialog(dialog, false)
        settle()
        dialog.requireView().findViewById<CompoundButton>(R.id.sSetPassword).isChecked = true
        dialog.requireView().findViewById<EditText>(R.id.etPassword).setText("new-secret")
        dialog.requireView().findViewById<CompoundButton>(R.id.sSubmitForms).isChecked = true
        dialog.requireView().findViewById<android.view.View>(R.id.bSave).performClick()

        val done = waitFor("the export") { events.firstOrNull { it.command == "cmdFileDownloaded" }?.data as? FileUploadEvent }
        val exported = File(com.google.gson.JsonParser.parseString(done.data).asJsonArray[0].asString)
        assertEquals(-1, pdfPasswordStatus(exported, ""))
        assertEquals(1, pdfPasswordStatus(exported, "new-secret"))
        assertEquals("Page 2", Loader.loadPDF(exported, "new-secret").use { org.apache.pdfbox.text.PDFTextStripper().getText(it).trim() })
    }

    @Test
    fun splitDownloadsEachPageAsItsOwnPdf() {
        backend.signIn()
        val (activity, convert) = pickInConvertTab(R.id.bSplitPdf, pdf("menu.pdf", 2))
        awaitUpload(convert)
        assertTrue(laidOutRows(convert.recyclerView).flatMap { texts(it) }.contains("menu.pdf"))

        // The status's action splits the uploaded PDF: all its pages chosen in the page picker.
        convert.requireView().findViewById<android.view.View>(R.id.bConvertAction).performClick()
        val picker = waitFor("the page picker") { allFragments(activity).filterIsInstance<com.dorderio.app.widget.ProjectPagesPicker>().firstOrNull()?.dialog }
        picker.findViewById<android.view.View>(R.id.bSelectAll).performClick()
        (picker as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()

        val pages = waitFor("the split pages downloaded") { runServices(); downloads().takeIf { it.size == 2 } }
        assertEquals(listOf("page-1.pdf", "page-2.pdf"), pages.map { it.substringAfterLast('/') })
        pages.forEachIndexed { i, url ->
            val text = Loader.loadPDF(backend.store.fileAt(url)!!.bytes).use { assertEquals(1, it.numberOfPages); org.apache.pdfbox.text.PDFTextStripper().getText(it).trim() }
            assertEquals("Page ${i + 1}", text)
        }
    }

    @Test
    fun anUploadedAndAnImportedPdfAreMergedIntoOneFromTheConvertTab() {
        val user = backend.signIn("credit" to 1)
        backend.design(user, "flyer.pdf").addProperty("is_pdf", true)
        val (activity, convert) = pickInConvertTab(R.id.bMergePdf, pdf("menu.pdf", 2))
        awaitUpload(convert)
        assertTrue(laidOutRows(convert.recyclerView).flatMap { texts(it) }.contains("menu.pdf"))
        convert.requireView().findViewById<android.view.View>(R.id.bConvertAction).performClick()

        // My PDFs opens with the uploaded PDF selected; the imported one is tapped and the two merged.
        val pdfs = waitFor("My PDFs in merge mode") { allFragments(activity).filterIsInstance<PdfProjectsFragment>().firstOrNull { it.actionMode != null && it.items.size == 2 } }
        val rows = laidOutRows(pdfs.recyclerView)
        assertEquals(listOf("menu.pdf", "flyer.pdf"), rows.map { row -> texts(row).first { it.endsWith(".pdf") } })
        rows.first { "flyer.pdf" in texts(it) }.performClick()
        activity.findViewById<android.view.View>(R.id.merge).performClick()
        // The imported PDF costs a credit.
        payCredit()

        val merged = waitFor("the merged PDF downloaded") { runServices(); downloads().firstOrNull() }
        assertEquals("merged.pdf", merged.substringAfterLast('/'))
        // The pages of both, in the list's order: menu.pdf's two, then the flyer's, of its 5 x 7 in.
        Loader.loadPDF(backend.store.fileAt(merged)!!.bytes).use { document ->
            assertEquals(listOf("Page 1", "Page 2", ""), (1..3).map { org.apache.pdfbox.text.PDFTextStripper().apply { startPage = it; endPage = it }.getText(document).trim() })
            assertEquals(360f to 504f, document.getPage(2).mediaBox.let { it.width to it.height })
        }
    }

    @Test
    fun wordFileIsUploadedAndConvertedToPdf() {
        backend.signIn()
        val (_, convert) = pickInConvertTab(R.id.bDocxToPdf, File(app.cacheDir, "letter.docx").apply { writeBytes(ByteArray(300) { it.toByte() }) })
        val status = convert.requireView().findViewById<TextView>(R.id.tvProgress)
        waitFor("the conversion") {
            runServices(push = false)
            status.text.endsWith("Processing letter.docx") && synchronized(backend.store) { backend.store.notifications.rows.values.any { it.get("status").asString == "converted" } }
        }
        val files = synchronized(backend.store) { backend.store.files.keys.toList() }
        assertTrue(files.toString(), files.any { it.endsWith(".docx") })
        // The engine's result is a PDF; in this flavour the app leaves its download to the PDF app (handleConversion).
        val pdf = files.first { it.endsWith("/converted.pdf") }
        assertEquals(1, Loader.loadPDF(backend.store.fileAt("https://s3.amazonaws.com/$pdf")!!.bytes).use { it.numberOfPages })
    }

    @Test
    fun galleryPhotoIsConvertedToPdf() {
        backend.signIn()
        val photo = File(app.cacheDir, "beach.jpg").apply { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", this) }
        val gallery = android.database.MatrixCursor(arrayOf(android.provider.MediaStore.Images.Media._ID, android.provider.MediaStore.Images.Media.DATA, android.provider.MediaStore.Images.Media.DATE_TAKEN))
        gallery.addRow(arrayOf<Any>(7L, photo.path, 1_600_000_000_000L))
        org.robolectric.shadows.ShadowContentResolver.registerProviderInternal(android.provider.MediaStore.AUTHORITY, object : android.content.ContentProvider() {
            override fun onCreate() = true
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = gallery
            override fun getType(uri: Uri): String? = null
            override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: android.content.ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        val activity = screen(Screen.CONVERT)
        val convert = waitFor("the Convert tab") { allFragments(activity).filterIsInstance<ConvertFiles>().firstOrNull() }
        convert.requireView().findViewById<android.view.View>(R.id.bImageToPdf).performClick()
        val pickerIntent = waitFor("the photo picker") { shadowOf(activity).nextStartedActivity }
        val picker = Robolectric.buildActivity(com.dorderio.app.activity.PhotoPickerActivity::class.java, pickerIntent).setup().get()
        val tabs = picker.tabLayout!!
        (0 until tabs.tabCount).map { tabs.getTabAt(it)!! }.first { it.text == "gallery" }.select()
        val photos = waitFor("the gallery") { picker.supportFragmentManager.fragments.filterIsInstance<app.editor.NestedScrollRecyclerFragment<*>>().firstOrNull { it.isResumed && it.userVisibleHint && it.items.size == 1 } }
        laidOutRows(photos.recyclerView as androidx.recyclerview.widget.RecyclerView).single().performClick()

        val status = convert.requireView().findViewById<TextView>(R.id.tvProgress)
        waitFor("the conversion") {
            runServices(push = false)
            status.text.endsWith("Processing beach.jpg") && synchronized(backend.store) { backend.store.notifications.rows.values.any { it.get("status").asString == "converted" } }
        }
        val pdf = synchronized(backend.store) { backend.store.files.keys.first { it.endsWith("/converted.pdf") } }
        val page = Loader.loadPDF(backend.store.fileAt("https://s3.amazonaws.com/$pdf")!!.bytes).use { it.pages.single().mediaBox }
        assertEquals(40f to 30f, page.width to page.height)
    }

    @Test
    fun importedPdfOpensInTheEditorAsADesignWithItsPages() {
        backend.signIn("credit" to 1)
        val file = pdf("price-list.pdf", 2)
        // Opened with the app from a file manager: "Import and edit".
        val open = Intent(Intent.ACTION_VIEW).setClass(app, PdfRedirectActivity::class.java).setDataAndType(Uri.fromFile(file), "application/pdf")
        Robolectric.buildActivity(PdfRedirectActivity::class.java, open).setup()
        // The terms (accepted), "Import this PDF?" and the mobile-data warning, each answered yes.
        repeat(3) {
            val dialog = waitFor("dialog $it") { (ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog)?.takeIf { d -> d.isShowing } }
            dialog.findViewById<CompoundButton>(R.id.cbTerms)?.isChecked = true
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            settle(100)
        }
        payCredit()
        // The Import-PDF tab shows the import under way, then, once the parser's notification arrives, its end.
        val tab = screen(Screen.IMPORT_PDF)
        val status = waitFor("the import status") { allFragments(tab).filterIsInstance<com.dorderio.app.fragments.ImportPdf>().firstOrNull()?.view?.findViewById<TextView>(R.id.tvProgress) }
        waitFor("the PDF parsed") {
            runServices(push = false)
            status.text.endsWith("Processing price-list.pdf") && synchronized(backend.store) { backend.store.notifications.rows.values.any { it.get("status").asString == "parsed" } }
        }
        waitFor("the import finished") { runServices(); status.text.toString() == "Successfully imported price-list.pdf" }
        val design = synchronized(backend.store) { backend.store.designs.rows.values.single { it.get("is_pdf")?.asBoolean == true } }
        assertEquals(listOf(595, 595), design.getAsJsonArray("pages").map { it.asJsonObject.get("width").asFloat.toInt() })

        // Its action opens the design in the editor.
        while (shadowOf(app).nextStartedActivity != null) Unit
        tab.findViewById<android.view.View>(R.id.bImportAction).performClick()
        val editor = waitFor("the editor") { shadowOf(app).nextStartedActivity }
        assertEquals(DesignEditorActivity::class.java.name, editor.component!!.className)
        assertEquals(design.get("encoded_id").asString, editor.getStringExtra("argProjectId"))
    }

    @Test
    fun lockedPdfIsShrunkOnceItsPasswordIsGiven() {
        backend.signIn()
        pickInConvertTab(R.id.bShrinkPdf, pdf("menu.pdf", 2, password = "secret"))
        enterPassword("wrong")
        // A wrong password asks again, telling so.
        val error = enterPassword("secret")
        assertEquals("Wrong password", error)

        val smaller = waitFor("the smaller PDF downloaded") { runServices(); downloads().firstOrNull() }
        assertEquals("smaller.pdf", smaller.substringAfterLast('/'))
        assertEquals(2, pdfPasswordStatus(File(app.cacheDir, "smaller.pdf").apply { writeBytes(backend.store.fileAt(smaller)!!.bytes) }, ""))
    }

    /** Pays the credit that the credit screen, once the app opens it, asks for. */
    private fun payCredit() {
        val credit = waitFor("the credit screen") { runServices(); shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == com.dorderio.app.activity.AvailableCreditActivity::class.java.name } }
        Robolectric.buildActivity(com.dorderio.app.activity.AvailableCreditActivity::class.java, credit).setup().get()
            .findViewById<android.view.View>(R.id.bCredit).performClick()
    }

    /** The PDF import from home's create button on the Projects tab: Import and edit, Documents, Proceed, a PDF picked; it is imported as the Import PDF screen imports, and listed in My PDFs. */
    @Test
    fun importAndEditFromTheCreateButtonImportsThePickedPdf() {
        backend.signIn("credit" to 1)
        importFromTheCreateButton(pdf("catalogue.pdf", 3))
        val design = synchronized(backend.store) { backend.store.designs.rows.values.single { it.get("is_pdf")?.asBoolean == true } }
        assertEquals(listOf(595, 595, 595), design.getAsJsonArray("pages").map { it.asJsonObject.get("width").asFloat.toInt() })
        // My PDFs lists it
        val pdfs = screen(Screen.USER_PDFS).let { activity -> waitFor("the PDF listed") { allFragments(activity).filterIsInstance<PdfProjectsFragment>().firstOrNull { it.items.isNotEmpty() } } }
        assertEquals(listOf("catalogue.pdf"), laidOutRows(pdfs.recyclerView).mapNotNull { row -> texts(row).firstOrNull { it.endsWith(".pdf") } })
    }

    /** The PDF imported from the create button is exported raw from its row's options in My PDFs: the PDF that the backend holds as a design of 3 pages is saved to the downloads, its pages as they were. */
    @Test
    fun theImportedPdfIsExportedRawFromMyPdfs() {
        backend.signIn("credit" to 1)
        importFromTheCreateButton(pdf("catalogue.pdf", 3))
        assertEquals(3, synchronized(backend.store) { backend.store.designs.rows.values.single { it.get("is_pdf")?.asBoolean == true }.getAsJsonArray("pages").size() })
        val activity = screen(Screen.USER_PDFS)
        val pdfs = waitFor("the PDF listed") { allFragments(activity).filterIsInstance<PdfProjectsFragment>().firstOrNull { it.items.isNotEmpty() } }
        val row = laidOutRows(pdfs.recyclerView).first { "catalogue.pdf" in texts(it) }
        (pdfs.recyclerView.getChildViewHolder(row) as com.dorderio.app.activity.main.ProjectViewHolder).more.performClick()
        val options = waitFor("the options") { allFragments(activity).filterIsInstance<com.dorderio.app.widget.ProjectOptions>().firstOrNull { it.isResumed } }
        laidOutRows(options.recyclerView)[options.items.indexOf(com.dorderio.app.widget.Action.EXPORT)].performClick()
        val dialog = waitFor("the raw export") { allFragments(activity).filterIsInstance<ExportRawPdfDialog>().firstOrNull { it.isResumed } }
        dialog.requireView().findViewById<android.view.View>(R.id.bSave).performClick()

        val manager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        val saved = waitFor("the PDF saved") { (0L..3L).firstNotNullOfOrNull { manager.getCompletedDownload(it) } }
        assertEquals("export-catalogue.pdf" to "application/pdf", saved.title to saved.mimeType)
        val pages = Loader.loadPDF(File(saved.path)).use { d -> (1..d.numberOfPages).map { org.apache.pdfbox.text.PDFTextStripper().apply { startPage = it; endPage = it }.getText(d).trim() } }
        assertEquals((1..3).map { "Page $it" }, pages)
    }

    /** The import's steps: from home's Projects tab, the create button's Import and edit, Documents, Proceed, [file] picked and its credit paid; waits for the import's end. */
    private fun importFromTheCreateButton(file: File) {
        val home = Robolectric.buildActivity(com.dorderio.app.activity.main.MainActivity::class.java).setup().get()
        settle()
        home.findViewById<com.aurelhubert.ahbottomnavigation.AHBottomNavigation>(R.id.bottomNavigation).getViewAtPosition(BottomTab.PROJECTS.index).performClick()
        settle()
        home.findViewById<android.view.View>(R.id.bAddMain).performClick()
        val create = waitFor("the create picker") { allFragments(home).filterIsInstance<app.picker.CreatePickerFragment>().firstOrNull { it.isResumed } }
        laidOutRows(create.recyclerView).first { "Import and edit" in texts(it) }.performClick()
        val sources = waitFor("the file sources") { allFragments(home).filterIsInstance<app.picker.FilePickerFragment>().firstOrNull { it.isResumed && it.items.isNotEmpty() } }
        laidOutRows(sources.recyclerView)[sources.items.indexOf(com.dorderio.app.model.FileSource.DOCUMENTS)].performClick()
        settle(100)
        clickTextInDialog("Proceed")
        val request = waitFor("the document picker") { shadowOf(home).nextStartedActivityForResult }
        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        payCredit()
        // Home shows the Import-PDF tab, which tells of the import's end.
        val status = waitFor("the import status") { allFragments(home).filterIsInstance<com.dorderio.app.fragments.ImportPdf>().firstOrNull()?.view?.findViewById<TextView>(R.id.tvProgress) }
        waitFor("the import finished") { runServices(); status.text.toString() == "Successfully imported ${file.name}" && status.isShown }
    }

    /** Opens the Convert tab, taps [button] and picks [file] in the document picker. */
    private fun pickInConvertTab(button: Int, file: File): Pair<ContainerActivity, ConvertFiles> {
        val activity = screen(Screen.CONVERT)
        val convert = waitFor("the Convert tab") { allFragments(activity).filterIsInstance<ConvertFiles>().firstOrNull() }
        convert.requireView().findViewById<android.view.View>(button).performClick()
        settle(100)
        clickTextInDialog("Proceed")
        pick(activity, file)
        return activity to convert
    }

    /** Waits until the Convert tab tells that menu.pdf was uploaded; a timeout tells what it shows instead. */
    private fun awaitUpload(convert: ConvertFiles) {
        val status = convert.requireView().findViewById<TextView>(R.id.tvProgress)
        try {
            waitFor("the upload") { runServices(); status.text.toString() == "Successfully uploaded menu.pdf" }
        } catch (e: IllegalStateException) {
            throw IllegalStateException("${e.message}; the status shows \"${status.text}\", the backend holds ${backend.store.files.keys}", e)
        }
    }

    /** Picks [file] in the document picker that [activity] opened. */
    private fun pick(activity: ContainerActivity, file: File) {
        val request = waitFor("the document picker") { shadowOf(activity).nextStartedActivityForResult }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    /** Answers the password screen that the app opens with [password]; gives the error it showed first. */
    private fun enterPassword(password: String): CharSequence? {
        val intent = waitFor("the password screen") { runServices(); shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == PdfPasswordActivity::class.java.name } }
        Robolectric.buildActivity(PdfPasswordActivity::class.java, intent).setup()
        val dialog = waitFor("the password dialog") { ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog }
        val error = dialog.findViewById<com.google.android.material.textfield.TextInputLayout>(android.R.id.inputArea)?.error
        dialog.findViewById<EditText>(android.R.id.input)!!.setText(password)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        return error
    }

    private val services = HashMap<String, Service>()
    private var pushed = 0

    /**
     * Runs the services that the app started (a running one gets the new command), and, with [push],
     * hands the app the backend's new "addon" and "doc" notifications as the push that tells of them.
     */
    private fun runServices(push: Boolean = true) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val running = services[name]?.takeIf { !shadowOf(it).isStoppedBySelf }
            @Suppress("UNCHECKED_CAST")
            if (running != null) running.onStartCommand(intent, 0, 1)
            else services[name] = Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().startCommand(0, 1).get()
        }
        val notes = synchronized(backend.store) { backend.store.notifications.rows.values.toList() }.takeIf { push }.orEmpty()
        notes.drop(pushed).forEach { note ->
            pushed++
            val push = when (note.get("type").asString) {
                "addon" -> Bundle().apply { putString("go", "addon"); putString("download_url", note.get("url").asString) }
                "doc" -> Bundle().apply { putString("go", "pdf"); putString("action_performed", note.get("status").asString); putString("project_id", note.get("url").asString) }
                else -> null
            }
            push?.putString("google.message_id", "m$pushed")
            push?.let { Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(it)) }
        }
    }

    /** The URLs that the app handed to the download manager. */
    private fun downloads(): List<String> {
        val manager = shadowOf(app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        return (0L..manager.requestCount).mapNotNull { manager.getRequest(it)?.let { request -> shadowOf(request).uri.toString() } }
    }

    private fun texts(view: android.view.View): List<String> =
        if (view is TextView) listOf(view.text.toString()) else (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
}
