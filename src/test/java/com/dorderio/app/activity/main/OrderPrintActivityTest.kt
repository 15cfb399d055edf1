package com.dorderio.app.activity.main

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import android.webkit.WebView
import backend.fileAt
import com.dorderio.app.fragments.editor.PullOutPrintProof
import com.dorderio.app.network.DownloadProjectService
import com.google.gson.JsonObject
import org.apache.pdfbox.Loader
import java.io.File
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.dorderio.app.AppTestRunner
import com.dorderio.app.Backend
import com.dorderio.app.allFragments
import com.dorderio.app.laidOutRows
import com.dorderio.app.settle
import com.dorderio.app.projectOption
import com.dorderio.app.waitFor
import com.dorderio.core.fragment.RecyclerListFragment
import backend.str
import backend.obj
import backend.long
import com.dorderio.app.widget.AddressPicker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowDialog
import com.dorderio.invitations.R
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.dorderio.app.Dorderio
import com.dorderio.app.utilities.fetchConfig
import org.robolectric.Shadows.shadowOf

/** A print of a design of two pages ordered from its options on the projects tab, prepared in the editor, delivered and paid (declined). */
@RunWith(AppTestRunner::class)
class OrderPrintActivityTest {
    @get:Rule
    val backend = Backend()
    private val app get() = RuntimeEnvironment.getApplication()
    private val downloads get() = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager


    @Test
    fun ordersAPrint() {
        val user = backend.signIn()
        backend.design(user, "Party", pages = 2)
        // Addresses the user saved before: two in Germany, one in Britain.
        synchronized(backend.store) {
            listOf("Altweg 1" to "de", "Lindenallee 7" to "de", "10 Downing St" to "gb").forEach { (street, country) ->
                backend.store.addresses.add(obj("first_name" to "Ann", "last_name" to "Lee", "address_line1" to street, "city" to "Somewhere", "postcode" to "10115", "country" to country, "user" to user.long("id")))
            }
        }
        // The app's settings, which nothing fetches at the start yet (as in StockSearchTest).
        RuntimeEnvironment.getApplication().fetchConfig { }
        waitFor("the settings") { Dorderio.config != null }
        val order = Robolectric.buildActivity(OrderPrintActivity::class.java, projectOption("Order print")).setup().get()
        waitFor("the order made") { order.printOrder }

        pick(order, R.id.etCountry, "Germany", "DE") { it.findViewById<TextView>(R.id.etSearch)!!.text = "Germ" }
        pick(order, R.id.etPaperSize, "A5")
        pick(order, R.id.etPaperType, "Recycled")
        pick(order, R.id.etCoatingType, "Gloss")
        pick(order, R.id.etSideType, "Double Sided")
        val copies = order.findViewById<android.widget.EditText>(R.id.etCopies)
        // More copies than an A5 print takes are refused.
        copies.setText("800")
        order.findViewById<View>(R.id.bContinue).performClick()
        assertEquals("Please choose between 10 and 500", copies.error?.toString())
        copies.setText("50")
        order.findViewById<View>(R.id.bContinue).performClick()
        waitFor("the quote") { order.printOrder?.quote }
        assertEquals("50 copies", copies.text.toString())
        // 50 copies at 0.40, double sided (x1.5) and gloss (x1.2), and the cheapest shipping.
        assertEquals("40.50 EUR", order.findViewById<TextView>(R.id.tvPrice).text.toString())
        val stored = backend.store.printOrders.rows.values.single()
        assertEquals(listOf("de", "a5", "recycled", "gloss", "double_sided", "50"), listOf("country", "size", "paper_type", "coating_type", "side_type", "copies").map { stored.str(it) })

        order.findViewById<View>(R.id.bContinue).performClick()
        val delivery = prepareInEditor(waitFor("the editor") { shadowOf(order).nextStartedActivity }, stored)
        assertEquals(OrderPrintDeliveryActivity::class.java.name, delivery.component!!.className)
        assertEquals(stored.str("id"), JSONObject(delivery.getStringExtra("argPrintOrder")!!).getString("id"))
        val payment = Robolectric.buildActivity(OrderPrintPaymentActivity::class.java, deliver(delivery)).setup().get()
        // The order shipped to the address typed in, by the cheapest shipping, is paid by card: declined, so it stays unpaid.
        waitFor("the card form") { payment.findViewById<View>(R.id.cardInput).isShown }
        assertEquals(listOf("50 copies", "€36.00", "Standard", "€4.50", "€40.50"),
            listOf(R.id.tvCopies, R.id.tvProductPrice, R.id.tvShippingMethod, R.id.tvShippingPrice, R.id.tvPrice).map { payment.findViewById<TextView>(it).text.toString() })
        payment.findViewById<android.widget.EditText>(R.id.et_card_number).setText("4242424242424242")
        payment.findViewById<android.widget.EditText>(R.id.et_expiry).setText("12/40")
        payment.findViewById<android.widget.EditText>(R.id.et_cvc).setText("123")
        payment.findViewById<View>(R.id.bOrder).performClick()
        waitFor("the decline") { ShadowDialog.getShownDialogs().any { it.isShowing && shownText(it.window!!.decorView).contains("Your card was declined.") } }
        synchronized(backend.store) {
            val order = backend.store.printOrders.rows.values.single()
            val address = backend.store.addresses.rows.values.single { it.str("address_line1") == "Hauptstr. 5" }
            assertEquals(listOf("Berlin", "10115", "de"), listOf("city", "postcode", "country").map { address.str(it) })
            assertEquals(listOf(address.str("id"), address.str("id"), "50"), listOf("recipient_address", "billing_address", "copies").map { order.str(it) })
            assertTrue(order.str("file").endsWith("Party.pdf"))
            assertEquals(listOf("1-standard", "declined"), backend.store.requests.rows.values.single { it.str("kind") == "card_payment" }.let { listOf(it.str("order"), it.str("status")) })
        }
    }

    private fun shownText(view: View): String = when {
        view is TextView && view.isShown -> view.text.toString() + "\n"
        view is android.view.ViewGroup -> (0 until view.childCount).joinToString("") { shownText(view.getChildAt(it)) }
        else -> ""
    }

    /** The order's delivery: of the saved addresses one is deleted, one picked and changed to one the geocoder finds; the order gets it and its shipping; continue opens the payment. */
    private fun deliver(intent: Intent): Intent {
        val delivery = Robolectric.buildActivity(OrderPrintDeliveryActivity::class.java, intent).setup().get()
        settle()
        // The saved addresses in the order's country are offered; one is deleted.
        val picker = waitFor("the saved addresses") { allFragments(delivery).filterIsInstance<AddressPicker>().firstOrNull { it.isResumed } }
        fun rows() = laidOutRows(picker.recyclerView).filter { it.findViewById<View?>(R.id.bDelete) != null }
        assertEquals(2, rows().size)
        rows().single { it.findViewById<TextView>(R.id.tvName).text.contains("Altweg 1") }.findViewById<View>(R.id.bDelete).performClick()
        waitFor("the address deleted") { rows().size == 1 }
        assertEquals(listOf("Lindenallee 7", "10 Downing St"), synchronized(backend.store) { backend.store.addresses.rows.values.map { it.str("address_line1") } })
        // The saved address left is picked: the order is stored with it, and shows it.
        val saved = synchronized(backend.store) { backend.store.addresses.rows.values.first().str("id") }
        rows().single().performClick()
        waitFor("the order sent to the saved address") { synchronized(backend.store) { backend.store.printOrders.rows.values.single().str("recipient_address") == saved } }
        val address = delivery.findViewById<android.widget.AutoCompleteTextView>(R.id.etAddress)
        waitFor("the saved address shown") { address.text.contains("Lindenallee 7") }
        // Then it is changed: the new address typed and looked up as it is typed (the geocoder's suggestions), the first one picked.
        address.setText("hauptstr 5")
        val suggestions = waitFor("the suggestions") { address.adapter?.takeIf { it.count > 0 } }
        assertEquals("Hauptstr. 5, 10115 Berlin, DEU", suggestions.getItem(0).toString())
        address.onItemClickListener.onItemClick(null, null, 0, 0L)
        waitFor("the saved address changed") { synchronized(backend.store) { backend.store.addresses.rows.values.first().str("address_line1") == "Hauptstr. 5" } }
        val methods = delivery.findViewById<android.widget.RadioGroup>(R.id.rgShippingMethods)
        waitFor("the shipping methods") { methods.childCount == 2 }
        assertEquals(listOf("Standard (3 to 5 days)", "Express (1 to 2 days)"), (0 until methods.childCount).map { (methods.getChildAt(it) as TextView).text.toString() })
        assertEquals("€40.50", delivery.findViewById<TextView>(R.id.tvTotal).text.toString())
        delivery.findViewById<View>(R.id.bContinue).performClick()
        return waitFor("the payment screen") { shadowOf(delivery).nextStartedActivity }
    }

    /**
     * The editor that the order's continue opens runs its print checks on the two pages (image
     * quality, bleed, proof); the proof is a PDF of both pages, downloaded; once it is reviewed and
     * the terms agreed, continue opens the delivery screen, whose intent is given.
     */
    private fun prepareInEditor(intent: Intent, stored: JsonObject): Intent {
        assertEquals(listOf(0, 1), intent.getIntArrayExtra("argPrintPages")!!.toList())
        val controller = Robolectric.buildActivity(DesignEditorActivity::class.java, intent).setup()
        val editor = controller.get()
        val page = shadowOf(editor.findViewById<WebView>(R.id.webView))
        val bridge = waitFor("the editor's page") { page.getJavascriptInterface("AndroidAppBridge") as DesignEditorActivity.AppBridgeReceiver? }
        bridge.postEvent("editor.loaded", JSONObject().put("book_id", stored.getAsJsonObject("project").str("encoded_id")).toString())
        waitFor("the design loaded") { editor.project != null }
        bridge.postEvent("editor.printing.opened", JSONObject().put("bleed", true).toString())
        waitFor("the image check") { editor.printStep == DesignEditorActivity.PrintStep.IMAGES }
        // The page checks the images of each page in turn: none is too coarse.
        bridge.postEvent("editor.printing.imagesQualityChecked", "[]")
        waitFor("the second page's check") { editor.currentPage == 2 }
        bridge.postEvent("editor.printing.imagesQualityChecked", "[]")
        waitFor("the bleed check") { editor.printStep == DesignEditorActivity.PrintStep.BLEED }
        // The proof is saved to the downloads folder, which the user lets the app write to.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        editor.findViewById<View>(R.id.bAccept).performClick()
        waitFor("the proof") { editor.printStep == DesignEditorActivity.PrintStep.PROOF }
        val download = waitFor("the proof's download") { shadowOf(app).nextStartedService }
        Robolectric.buildService(DownloadProjectService::class.java, download).create().startCommand(0, 1)
        val request = waitFor("the file handed to the download manager") { shadowOf(downloads).takeIf { it.requestCount > 0 }?.getRequest(0) }
        val bytes = backend.store.fileAt(shadowOf(request).uri.toString())!!.bytes
        Loader.loadPDF(bytes).use { assertEquals(2, it.numberOfPages) }
        File(shadowOf(request).destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        val proof = waitFor("the proof downloaded") { allFragments(editor).filterIsInstance<PullOutPrintProof>().firstOrNull { it.view?.findViewById<View>(R.id.bContinue)?.isEnabled == true } }
        // Reviewing opens the PDF in a viewer, which covers the editor for a while.
        proof.requireView().findViewById<View>(R.id.bAction).performClick()
        assertEquals("application/pdf", shadowOf(editor).nextStartedActivity.type)
        controller.pause().stop().restart().start().resume()
        proof.requireView().findViewById<View>(R.id.llSatisfied).performClick()
        proof.requireView().findViewById<View>(R.id.llTerms).performClick()
        proof.requireView().findViewById<View>(R.id.bContinue).performClick()
        return waitFor("the delivery screen") { shadowOf(editor).nextStartedActivity }
    }

    /** Taps the field [field] of [order] and picks [option] from the picker it opens (after [filter]); the field then shows [shown]. */
    private fun pick(order: OrderPrintActivity, field: Int, option: String, shown: String = option, filter: (View) -> Unit = {}) {
        val before = order.printOrder
        val shownBefore = allFragments(order)
        val now = SystemClock.uptimeMillis()
        order.findViewById<View>(field).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        val picker = waitFor("the picker") { allFragments(order).filterIsInstance<RecyclerListFragment<*>>().firstOrNull { it.isResumed && it !in shownBefore } }
        waitFor("the row $option") {
            filter(picker.requireView())
            laidOutRows(picker.recyclerView).firstOrNull { it.findViewById<TextView?>(R.id.tvName)?.text?.toString() == option }
        }.performClick()
        waitFor("the order updated") { order.printOrder !== before }
        assertEquals(shown, order.findViewById<TextView>(field).text.toString())
    }
}
