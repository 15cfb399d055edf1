package com.dorderio.app.activity.main

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import backend.fileAt
import backend.str
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.clickTextInDialog
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.laidOutRows
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.settle
import com.dorderio.app.projectOption
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.apache.pdfbox.Loader
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A design of two pages downloaded and shared from its options on the projects tab, and printed from the editor. */
@RunWith(AppTestRunner::class)
class ExportActivityTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()
    private val downloads get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager


    /** The export screen that the option [option] of a design of two pages opens on the projects tab. */
    private fun exportFromOptions(option: String): ExportActivity {
        backend.design(backend.signIn(), "Party", pages = 2)
        return shown(projectOption(option))
    }

    /** The export screen of [intent] once it shows its [pages] pages; resumed but not drawn, as in ExportActivityLoadingTest. */
    private fun shown(intent: Intent, pages: Int = 2): ExportActivity {
        val export = Robolectric.buildActivity(ExportActivity::class.java, intent).create().start().resume().get()
        waitFor("the pages shown") { !export.isLoading }
        assertEquals(pages, laidOutRows(export.recyclerView).size)
        return export
    }

    /** Picks [format] after the button [button] of [export]; the download service gets the request. */
    private fun choose(export: ExportActivity, button: Int, format: String) {
        export.optionsFragment!!.requireView().findViewById<View>(button).performClick()
        settle(100)
        check(clickTextInDialog(format)) { "no $format offered" }
        val download = waitFor("the download started") { shadowOf(app).nextStartedService }
        Robolectric.buildService(DownloadProjectService::class.java, download).create().startCommand(0, 1)
    }

    /** The file the download manager was handed, as the backend stored it, after it came; with its request. */
    private fun downloaded(id: Long = 0): Pair<DownloadManager.Request, ByteArray> {
        val request = waitFor("the file handed to the download manager") { shadowOf(downloads).takeIf { it.requestCount > id }?.getRequest(id) }
        val bytes = backend.store.fileAt(shadowOf(request).uri.toString())!!.bytes
        File(shadowOf(request).destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        settle(200)
        return request to bytes
    }

    @Test
    fun downloadsBothPagesAsOnePdfThenAnotherDesignAsJpg() {
        choose(exportFromOptions("Download"), R.id.bDownload, "PDF")
        val (request, bytes) = downloaded()
        assertEquals("Party.pdf", shadowOf(request).title)
        Loader.loadPDF(bytes).use { pdf ->
            assertEquals(2, pdf.numberOfPages)
            assertEquals(360f, pdf.getPage(1).mediaBox.width)
        }
        // A second export in the session, of a design of one page, as JPG: its page is chosen and the backend takes the app's format.
        synchronized(backend.store) { backend.design(backend.store.users.rows.lastEntry().value, "Card").addProperty("updated_at", System.currentTimeMillis() + 1000) }
        choose(shown(projectOption("Download"), 1), R.id.bDownload, "JPG")
        val (jpg, image) = downloaded(1)
        assertEquals("Card.jpeg", shadowOf(jpg).title)
        assertEquals(360, javax.imageio.ImageIO.read(image.inputStream()).width)
    }

    @Test
    fun sharesTheImagesToTheChosenApp() {
        val export = exportFromOptions("Share")
        // A share starts with no page chosen: both are tapped.
        laidOutRows(export.recyclerView).forEach { it.performClick() }
        choose(export, R.id.bShare, "PNG")
        val (request, _) = downloaded()
        assertEquals("Party.zip", shadowOf(request).title)
        val share = waitFor("the share sheet") { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(2, share.getParcelableArrayListExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun printsADesignThePrintServiceCannotTakeAsAPdf() {
        val design = backend.design(backend.signIn(), "Party", pages = 2)
        synchronized(backend.store) {
            design.getAsJsonArray("pages").forEach { it.asJsonObject.apply { addProperty("unit", "px"); addProperty("width", 500); addProperty("height", 700) } }
        }
        val controller = Robolectric.buildActivity(DesignEditorActivity::class.java,
            Intent(app, DesignEditorActivity::class.java).putExtra("argProjectId", design.str("encoded_id"))).setup()
        val editor = controller.get()
        val page = shadowOf(editor.findViewById<WebView>(R.id.webView))
        waitFor("the editor's page") { page.lastLoadedUrl != null }
        (page.getJavascriptInterface("AndroidAppBridge") as DesignEditorActivity.AppBridgeReceiver).postEvent("editor.loaded", JSONObject().put("book_id", design.str("encoded_id")).toString())
        waitFor("the design loaded") { editor.project != null }

        editor.findViewById<View>(R.id.bPrintP).performClick()
        val print = waitFor("the print screen") { shadowOf(editor).nextStartedActivity }
        controller.pause().stop().destroy()
        // The print service takes no design in pixels: its print button downloads the file to print.
        assertEquals(ExportFlow.DOWNLOAD.ordinal, print.getIntExtra("argExportFlow", -1))
        choose(shown(print), R.id.bDownload, "PDF")
        val (request, bytes) = downloaded()
        assertEquals("Party.pdf", shadowOf(request).title)
        Loader.loadPDF(bytes).use { pdf -> assertEquals(listOf(500f, 500f), pdf.pages.map { it.mediaBox.width }) }
    }
}
