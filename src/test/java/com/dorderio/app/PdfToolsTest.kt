package com.dorderio.app

import android.Manifest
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

/** The PDF tools (J1, J3, J4, J6-J9), on PDFs the test makes, against the local backend's PDF engine. */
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

    private fun texts(view: android.view.View): List<String> =
        if (view is TextView) listOf(view.text.toString()) else (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()
}
