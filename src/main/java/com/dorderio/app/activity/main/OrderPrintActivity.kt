package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.dialogs.ServerUrls
import app.model.PrintOrder
import app.network.NetworkResult
import app.ui.DismissListener
import app.ui.PrintCoatingTouchListener
import app.ui.PrintOptionTouchListener
import app.ui.TouchListener
import com.dorderio.app.DialogScreen
import com.dorderio.app.Dorderio
import com.dorderio.app.model.Country
import com.dorderio.app.model.Event
import com.dorderio.app.model.PrintOptions
import com.dorderio.app.model.Project
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import com.dorderio.app.utilities.companyIdForApi
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.showFeedbackFormAppendingData
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.createAlertCompatWithMessage
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.fromJson
import com.dorderio.core.util.getJsonExtra
import com.dorderio.core.util.putJsonExtra
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The first step of ordering a print of a design ("argProject") and its pages ("argPrintPages"):
 * country, paper size, paper type, finish, printed sides and copies. Each choice updates the print
 * order on the server (business/print-order), which answers with the quote; continue goes on to
 * the editor's print checks with the order. Pages without a print size can be dropped for the
 * print ("auto fix", on a copy of the design).
 */
class OrderPrintActivity : ToolbarActivity() {

    @JvmField
    var printOrder: PrintOrder? = null

    lateinit var project: Project

    lateinit var pages: IntArray

    private val viewCache = HashMap<Int, View?>()

    override val layoutId: Int
        get() = R.layout.activity_order_print

    fun findCachedView(id: Int): View? = viewCache.getOrPut(id) { findViewById(id) }

    override fun onCreateView(savedInstanceState: Bundle?) {
        setTitle(R.string.order_print)
        project = intent.extras?.getJsonExtra("argProject", object : TypeToken<Project>() {})!!
        pages = intent.getIntArrayExtra("argPrintPages") ?: project.pages.indices.toList().toIntArray()
        printOrder = savedInstanceState?.getJsonExtra("argPrintOrder", Act_OrderPrint_TypeToken())

        findCachedView(R.id.etCountry)!!.setOnTouchListener(PrintCoatingTouchListener(this, 0))
        findCachedView(R.id.etPaperSize)!!.setOnTouchListener(PrintOptionTouchListener(this, 0))
        findCachedView(R.id.etPaperType)!!.setOnTouchListener(TouchListener(this, 1))
        findCachedView(R.id.etCoatingType)!!.setOnTouchListener(PrintCoatingTouchListener(this, 1))
        findCachedView(R.id.etSideType)!!.setOnTouchListener(PrintOptionTouchListener(this, 1))
        (findCachedView(R.id.etCopies) as EditTextWithOnBack).apply {
            onFocusChangeListener = FocusChangeListener(this@OrderPrintActivity, 1)
            setOnEditTextImeBackListener(Act_OrderPrint_BackListener())
        }
        findCachedView(R.id.bContinue)!!.setOnClickListener(ActivityClickListener(this, 4))

        val order = printOrder
        if (order != null)
            showOrder(order)
        else if (!checkPrintable())
            updateOrder(PrintOrder(), true) { }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        printOrder?.let { outState.putJsonExtra("argPrintOrder", it) }
    }

    /** Pages without a print size (in px) cannot be printed: true while that is being asked about. */
    private fun checkPrintable(): Boolean {
        val unsupported = pages.filter { project.pages.getOrNull(it)?.unit == "px" }
        if (unsupported.isEmpty())
            return false
        val autofixing = Ref.BooleanRef()
        createAlertCompatWithMessage(getString(R.string.some_pages_have_no_print_size), getString(R.string.print)) {
            OrderPrintNotSupportedAlertBuilder(unsupported.size < pages.size, autofixing, this@OrderPrintActivity, unsupported).invoke(this)
        }.showAlertWithButtonDescriptions()?.setOnDismissListener(DismissListener(autofixing, this, 1))
        return true
    }

    /**
     * Applies [modification] to a copy of [order] and sends it; the server's order (with its
     * quote) replaces the shown one. [refresh] also resets the fields.
     */
    fun updateOrder(order: PrintOrder, refresh: Boolean, modification: (PrintOrder) -> Unit) {
        val updated = order.clone().also(modification)
        val body = updated.toApiJson()
            .put("project", JSONObject().put("encoded_id", project.encodedId).put("pages", JSONArray(pages.map { project.pages[it].id })))
        val id = order.id
        setProgressVisibility(View.VISIBLE)
        FirestarterK<JSONObject>(this, if (id != null) "business/print-order/$id" else "business/print-order",
            jsonToRequestBody(body), ServerUrls.INSTANCE.apiBaseUrl(), method = if (id != null) MethodType.PUT else MethodType.POST) { result ->
            setProgressVisibility(View.GONE)
            val newOrder = result.result?.toString()?.fromJson(Act_OrderPrint_TypeToken())
            if (newOrder != null) {
                printOrder = newOrder
                showOrder(newOrder)
            } else
                onOrderFailed(result, body, refresh)
        }
    }

    private fun onOrderFailed(result: NetworkResult<JSONObject>, body: JSONObject, firstOrder: Boolean) {
        if (result.status == 0)
            showRequestError(this)
        else
            showFeedbackFormAppendingData(append = OrderPrintFailureReason(result, body))
        if (firstOrder)
            OrderPrintFinishAction(this).invoke()
    }

    private fun showOrder(order: PrintOrder) {
        (findCachedView(R.id.etCountry) as TextView).text = order.countryCode
        (findCachedView(R.id.etPaperSize) as TextView).text = order.paperSize?.let { PrintOptions.Type.PAPER_SIZE.getLabel(it, null) }
        (findCachedView(R.id.etPaperType) as TextView).text = order.paperType?.let { PrintOptions.Type.PAPER_TYPE.getLabel(it, null) }
        (findCachedView(R.id.etCoatingType) as TextView).text = order.coatingType?.let { PrintOptions.Type.COATING_TYPE.getLabel(it, null) }
        (findCachedView(R.id.etSideType) as TextView).text = order.sideType?.let { PrintOptions.Type.SIDE_TYPE.getLabel(it, null) }
        (findCachedView(R.id.etCopies) as TextView).text = order.copies?.let { resources.getQuantityString(R.plurals.p_copies, it, it) }
        (findCachedView(R.id.tvPrice) as TextView).text = order.quote?.let { quote ->
            quote.productPrice?.let { "%.2f %s".format(it + (quote.shippingPrice ?: 0.0), quote.currencyCode ?: "") }
        }
    }

    /** The options of [type] that the print service offers, from the app's print config. */
    private fun optionsOf(type: PrintOptions.Type): List<String> {
        val array = Dorderio.config?.optJSONObject("print")?.optJSONObject("options")?.optJSONArray(type.name.lowercase()) ?: return emptyList()
        return (0 until array.length()).map { array.getString(it) }
    }

    fun showPrintOptionPicker(type: PrintOptions.Type) {
        val options = optionsOf(type)
        showDialog(DialogScreen.PRINT_OPTION_PICKER.create().apply {
            arguments = Bundle().apply {
                putInt("type", type.ordinal)
                putString("argOptions", options.toJsonString())
                putString("item", when (type) {
                    PrintOptions.Type.PAPER_SIZE -> printOrder?.paperSize
                    PrintOptions.Type.PAPER_TYPE -> printOrder?.paperType
                    PrintOptions.Type.COATING_TYPE -> printOrder?.coatingType
                    PrintOptions.Type.SIDE_TYPE -> printOrder?.sideType
                })
                putString("argCountryCodes", printOrder?.countryCode)
            }
        })
    }

    fun showCountryPicker(order: PrintOrder, unused: Any?) {
        showDialog(DialogScreen.COUNTRY_PICKER.create())
    }

    /** Prints a copy of the design without the pages in [unsupportedSelectedPages]. */
    fun autoFixForPrint(unsupportedSelectedPages: List<Int>) {
        setProgressVisibility(View.VISIBLE)
        FirestarterK<JSONObject>(this, "brand/companies/$companyIdForApi/designs",
            jsonToRequestBody(JSONObject().put("based_on", project.encodedId)), ServerUrls.INSTANCE.apiBaseUrl(),
            callback = OrderPrintDuplicateResultHandler(this, unsupportedSelectedPages))
    }

    fun contactForSizeInconsistency() {
        showFeedbackFormAppendingData(append = OrderPrintContactForSizeInconsistency(this))
    }

    fun onEventMainThread(event: Event) {
        val order = printOrder ?: return
        when (event.command) {
            "cmdCountrySelected" -> updateOrder(order, false, OrderPrintCountryUpdate((event.data as Country).code))
            "cmdPrintOptionSelected" -> {
                val option: String = (event.string as String?) ?: ""
                updateOrder(order, false, when (event.data as PrintOptions.Type) {
                    PrintOptions.Type.PAPER_SIZE -> OrderPrintPaperSizeUpdate(option)
                    PrintOptions.Type.PAPER_TYPE -> OrderPrintPaperTypeUpdate(option)
                    PrintOptions.Type.COATING_TYPE -> OrderPrintCoatingTypeUpdate(option)
                    PrintOptions.Type.SIDE_TYPE -> OrderPrintSideTypeUpdate(option)
                })
            }
        }
    }
}
