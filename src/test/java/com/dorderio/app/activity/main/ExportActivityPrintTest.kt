package com.dorderio.app.activity.main

import android.app.DownloadManager
import android.content.Context
import android.view.View
import backend.fileAt
import backend.long
import backend.membershipOf
import backend.obj
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.clickTextInDialog
import com.dorderio.app.laidOutRows
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.network.DownloadProjectService
import com.dorderio.app.settle
import com.dorderio.app.utilities.fetchCompanies
import com.dorderio.app.utilities.setActiveCompany
import com.dorderio.app.projectOption
import com.dorderio.app.waitFor
import com.dorderio.invitations.R
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A design of two pages in a workspace, made from the workspace's template, printed from its
 * options on the projects tab to a print-ready PDF. (A class of its own: the workspace it works
 * in stays the app's for the rest of the process.)
 */
@RunWith(AppTestRunner::class)
class ExportActivityPrintTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun printsADesignOfATemplateWithTheProfessionalPrintAddOnToAPrintReadyPdf() {
        val user = backend.signIn("roles" to listOf("ROLE_USER", "ROLE_BUSINESS"))
        // The workspace's template has the professional print add-on, and its prints need approval.
        val company = synchronized(backend.store) {
            val company = backend.store.companies.add(obj("name" to "Acme", "domain" to "acme", "logo" to null)).long("id")
            backend.store.memberships.add(membershipOf(company, user, "member"))
            val template = backend.store.templates.add(obj("name" to "Flyer", "company" to company, "format" to 21, "pages" to listOf<Any>(),
                "restrictions" to obj("professional_print_addon" to true, "requires_approval" to true)))
            backend.design(user, "Party", pages = 2).apply { addProperty("company", company); addProperty("template", template.long("id")) }
            company
        }
        // Signed in as the workspace's member, as the sign-in's company pick leaves it (as in SwitchCompanyTest).
        var fetched = false
        app.fetchCompanies(false) { success, _, _ -> fetched = success }
        waitFor("the companies fetched") { fetched }
        setActiveCompany(company.toInt(), false)

        // The options offer Print once the design is known to be printable (brand/designs/{id}).
        val intent = projectOption("Print")
        assertEquals(ExportFlow.PRINT.ordinal, intent.getIntExtra("argExportFlow", -1))
        val export = Robolectric.buildActivity(ExportActivity::class.java, intent).create().start().resume().get()
        waitFor("the pages shown") { !export.isLoading }
        assertEquals(2, laidOutRows(export.recyclerView).size)

        // A print is a PDF only.
        export.optionsFragment!!.requireView().findViewById<View>(R.id.bDownload).performClick()
        settle(100)
        check(!clickTextInDialog("PNG") && clickTextInDialog("PDF"))
        Robolectric.buildService(DownloadProjectService::class.java, waitFor("the download started") { shadowOf(app).nextStartedService }).create().startCommand(0, 1)
        val downloads = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = waitFor("the file handed to the download manager") { shadowOf(downloads).takeIf { it.requestCount > 0 }?.getRequest(0) }
        assertEquals("Party.pdf", shadowOf(request).title)
        // Print-ready: each page of 5 x 7 in is its trim box, with a bleed of an eighth of an inch around it.
        Loader.loadPDF(backend.store.fileAt(shadowOf(request).uri.toString())!!.bytes).use { pdf ->
            assertEquals(List(2) { listOf(378f, 522f, 360f, 504f) }, pdf.pages.map { listOf(it.mediaBox.width, it.mediaBox.height, it.trimBox.width, it.trimBox.height) })
        }
    }
}
