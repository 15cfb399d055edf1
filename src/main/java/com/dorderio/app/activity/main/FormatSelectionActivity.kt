/*
 * Shows the layout formats held in Cache.formats as a list of category headers, each followed by
 * its formats, filtered by the units passed in the intent. When print is enabled, some formats are
 * moved into a section at the top. fetchItems refreshes the sizes and formats when the cache is
 * incomplete, then rebuilds the list from itemsCopy. Tapping a preset opens PickTemplateActivity
 * under request 9200, and an OK result from it closes this screen with OK. A custom size comes
 * back as a "cmdFormatSelected" event, which creates a design on the server through
 * createProjectFrom and then opens DesignEditorActivity.
 */
package com.dorderio.app.activity.main

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import app.dialogs.Hosts as ServerUrls
import com.dorderio.app.DialogScreen
import com.dorderio.app.activity.PickTemplateActivity
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import app.model.FormatSection
import com.dorderio.app.model.LayoutFormat
import app.model.NavigationItem
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.insertProjectIntoCaches
import com.dorderio.app.model.putCachedResult
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.formatAsPreHtml
import com.dorderio.app.utilities.activeCompanyKey
import com.dorderio.app.utilities.companyIdForApi
import com.dorderio.app.utilities.countryCode
import com.dorderio.app.utilities.createPrintableFormats
import com.dorderio.app.utilities.fetchFormats
import com.dorderio.app.utilities.fetchStandardSizesIfStale
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.isBrandedFlavor
import com.dorderio.app.utilities.isCompanyFlow
import com.dorderio.app.utilities.isGridsOrCustomFlavor
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.app.utilities.isOfflineWithToast
import com.dorderio.app.utilities.isPrintEnabled
import com.dorderio.app.utilities.jo
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.utilities.makeProjectFromJson
import com.dorderio.app.utilities.microApp
import com.dorderio.app.utilities.pingExternal
import com.dorderio.app.utilities.pingInternal
import com.dorderio.app.utilities.prefs
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.showSuggestContactDialog
import com.dorderio.app.utilities.showToast
import com.dorderio.app.utilities.test.myFormats
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.util.alertCompatCustom
import com.dorderio.core.util.iToastRes
import com.dorderio.core.util.showAlertWithButtonDescriptions
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import com.google.android.material.button.MaterialButton
import app.callbacks2.Analytics
import app.callbacks2.AppConfig
import app.picker.TextBadgeDrawable
import app.core.setFragmentArgs
import app.display.activity
import app.display.colorOrNull
import app.display.dp
import app.display.dpToPx
import app.display.string
import app.ui.FormatSelectionViewHolder
import app.core.logThrowable
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONObject
import com.dorderio.core.util.setPaddingBottom
import com.dorderio.core.util.setPaddingTop
import java.util.Locale

class FormatSelectionActivity : RecyclerActivity<FormatSection>() {

    /**
     * Set in onCreate and read by itemsCopy and onItemClick, so neither may run before onCreate.
     */
    lateinit var units: Array<String>

    /**
     * Starts false and becomes true once a retry has pinged the internal service. After that, a
     * later retryable failure shows the contact dialog instead of another retry alert.
     */
    var snackbarAllowed = false

    /**
     * && binds tighter than ||, so the last term is true only when no paper_measure_unit
     * preference is stored and Cache.unitFilter is also null.
     */
    override val isLoading get() =
        Cache.needsFormatsUpdate() ||
        Cache.teams.isEmpty() ||
        Cache.workspaces.isEmpty() ||
        Cache.printSizes.isEmpty() ||
        !prefs.contains("paper_measure_unit") && Cache.unitFilter == null

    /**
     * The PRINTABLE_FORMATS key is checked before the type, so that entry gets view type 2 even if
     * it is a LayoutFormat. Category headers fall through to 0.
     */
    override fun getItemViewType(position: Int) =
        when {
            items[position].key == "PRINTABLE_FORMATS" -> 2
            items[position] is LayoutFormat -> 1
            else -> 0
        }

    override fun getLayoutRes(viewType: Int) =
        when (viewType) {
            1 -> R.layout.item_format
            2 -> R.layout.item_printable_formats
            else -> R.layout.item_format_category
        }

    /**
     * Clicks on category headers and on the printable entry match no branch and do nothing.
     */
    override fun onItemClick(view: View, position: Int) {
        val item = items[position]

        when {
            item is LayoutFormat -> {
                // The unit handed to the custom dialog is chosen in order: "in" for US users whose
                // units include it, then "cm", then "px". For example, units ["cm","in"] give "in"
                // in the US and "cm" elsewhere.
                if (item.isCustom && item.key == "0") {
                    showDialog(DialogScreen.CUSTOM_FORMAT.create().setFragmentArgs("UNIT" to
                            if (countryCode == Locale.US.country && units.contains("in"))
                        "in"
                    else if (units.contains("cm"))
                        "cm"
                    else
                        "px"))
                } else {
                    trackFormatSelected(item)

                    // Request code 9200 is the one onActivityResult checks before closing this
                    // screen.
                    startActivityForResult<PickTemplateActivity>(9200,
                        "argLayoutFormat" to item.toJsonString())
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra falls back to px only, and then itemsCopy builds no printable section.
        units = intent.getStringArrayExtra("UNITS") ?: arrayOf("px")
    }

    override val itemsCopy: List<FormatSection> get() {
        // Null means no allowed-units restriction applies. Otherwise a format passes if its own
        // key or its category's key is in AppConfig.allowedUnits.
        val allowedPresetGlobal = if (hasMicroApp() && !isGridsOrCustomFlavor()) AppConfig.allowedUnits else null

        // A non-null list marks that a printable section is being built. It needs no px unit,
        // print enabled, and a micro app that is absent or not reported unavailable.
        val presetFormats = if (!units.contains("px") && isPrintEnabled && microApp?.available != false) {
            ArrayList<FormatSection>()
        } else {
            null
        }

        return ArrayList<FormatSection>().apply {
            for (category in Cache.formats) {
                // Keeps the formats whose unit is among the requested units, that pass the
                // allowed-units check, and that are marked available.
                val continuation = category.formats.filterTo(ArrayList()) {
                    it.unit in units &&
                    (allowedPresetGlobal == null || it.key in allowedPresetGlobal || category.key in allowedPresetGlobal) &&
                    it.isAvailable
                }

                if (presetFormats != null) {
                    // Split off the formats that belong in the printable section
                    val printable = continuation.filterTo(ArrayList()) { !it.matchesPrintSize() }

                    if (printable.isNotEmpty()) {
                        continuation.removeAll(printable)
                        presetFormats.add(category)
                        presetFormats.addAll(printable)
                    }
                }

                // A category whose formats were all filtered out or moved away adds nothing, not
                // even its header.
                addAll(
                    if (presetFormats != null || category.key != "CUSTOM_FORMATS")
                        if (continuation.isEmpty())
                            emptyList()
                        else
                            listOf(category) + continuation
                    else
                        // Without printing, custom formats are listed without their category header
                        continuation
                )
            }

            // The gathered printable headers and formats go to the very top of the list.
            presetFormats?.takeIf { it.isNotEmpty() }?.let { addAll(0, presetFormats) }

            // The printable entry is inserted right after that block, at index presetFormats.size,
            // or at 0 when the block is empty. If no other items exist, it is not added. For
            // example, with one header and two formats moved up, the entry lands at index 3.
            presetFormats?.let { if (isNotEmpty()) add(it.size, createPrintableFormats(ArrayList())) }

            // The custom-format entry is placed first, ahead of everything else, except in the
            // company flow.
            if (!isCompanyFlow)
                add(0, LayoutFormat().apply {
                    val customFormatString = string(R.string.custom_format)
                    name = customFormatString
                    isCustom = true
                })
        }
    }

    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdFormatSelected" -> {
                // Only events tagged with this instance's hash code are handled, so other open
                // instances ignore the event.
                if (event.number != hashCode())
                    return

                val format = event.data as LayoutFormat

                // The size object sent as custom_format holds width, height and unit.
                val joSize = jo().put("width", format.width).put("height", format.height).put("unit", format.unit)

                // When isNotLoggedIn() returns true, a design is created and opened. Otherwise a
                // sign-up toast is shown and the screen closes. Both paths log the selection.
                if (isNotLoggedIn()) {
                    createProjectFrom(jo().put("custom_format", joSize)) { project, projectId, folderId ->
                        startActivity<DesignEditorActivity>(
                                "argProjectId" to projectId,
                                "argProject" to project?.toJsonString(),
                                "argFolderId" to folderId,
                                "argPreviewBlankSize" to Size(format.width, format.height).toJsonString(),
                                "argCreatedFromTemplate" to true,
                                "argReopenAppOnFinish" to true
                        )

                        // Returning OK lets the caller know a design was opened from this screen.
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                } else {
                    showToast(R.string.sign_up_today_and_start_designing_right_away)
                    finish()
                }

                trackFormatSelected(format)
            }
        }
    }

    override fun onRestoreState(savedInstanceState: Bundle?) {
        // Sets up the view, then adds 8dp top and 4dp bottom padding to the list.
        onViewCreated(savedInstanceState)
        setupScrollListener()

        recyclerView.apply {
            setPaddingTop(dp(8))
            setPaddingBottom(dp(4))
        }

        setPageSize(1)
    }

    override fun fetchItems(refresh: Boolean) {
        if (isLoading) {
            // Refreshes the standard sizes first. Cached formats are shown directly only if they
            // exist, are not stale, and the unit preference is set or the flavor is branded.
            fetchStandardSizesIfStale(activity) { success ->
                if (success && Cache.formats.isNotEmpty() && !Cache.needsFormatsUpdate() && (isBrandedFlavor || prefs.contains("paper_measure_unit"))) {
                    setItems(itemsCopy)
                    clearLoading()
                } else if (success) {
                    // The loader is forced only when stale formats are already on screen.
                    val forceShowLoader = Cache.formats.isNotEmpty() && Cache.needsFormatsUpdate()

                    fetchFormats(activeCompanyKey, forceShowLoader) { formatsUpdated, _ ->
                        if (formatsUpdated)
                            setItems(itemsCopy)

                        clearLoading()
                    }
                } else {
                    // A failed size refresh shows an error but still ends loading, so the loader
                    // does not stay up.
                    showRequestError()
                    clearLoading()
                }
            }
        } else {
            setItems(itemsCopy)
            clearLoading()
        }
    }

    override fun createDefaultViewHolder(view: View, viewType: Int) =
        when (viewType) {
            // The holder matches the view type from getItemViewType: 1 for format buttons, 2 for
            // the printable section, and the plain text holder for headers.
            1 -> ButtonFormatViewHolder(view)
            2 -> FormatSelectionViewHolder(this, view)
            else -> FormatViewHolder(view)
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK from the template picker closes this screen, and it passes that result on to
        // the caller.
        if (requestCode == 9200 && resultCode == Activity.RESULT_OK) {
            setResult(resultCode)
            finish()
        }
    }

    open inner class FormatViewHolder(view: View) : RecyclerActivityViewHolder(view, true) {
        val nameView: TextView = view.findViewById(R.id.tvName)

        override fun bindItem(position: Int, item: FormatSection) {
            val f = item as? LayoutFormat
            val label = item.label
            // A custom LayoutFormat is tagged by its size, so width 5, height 7 and unit "in" give
            // "5x7in". All other items use their key.
            val accessibilityIdInput: String? =
                if (f != null)
                    if (f.isCustom)
                        f.width.toString() + "x" + f.height.toString() + f.unit
                    else
                        item.key
                else
                    item.key

            // The custom-formats header gets its own tag call.
            if (item.key == "CUSTOM_FORMATS")
                myFormats.cell.custom.set(itemView)
            else
                myFormats.cell.set(itemView, accessibilityIdInput)

            nameView.text = label
        }
    }

    inner class ButtonFormatViewHolder(view: View) : FormatViewHolder(view) {
        /**
         * The format layout's tvName view must be a MaterialButton, or this cast throws.
         */
        val iconButton: MaterialButton = nameView as MaterialButton

        override fun bindItem(position: Int, item: FormatSection) {
            super.bindItem(position, item)
            item as LayoutFormat
            if (item.label.isEmpty()) {
                nameView.text = item.sizeText
            }

            val drawable = item.toFormatDescriptor()
            val icon = drawable.iconId
            val title = drawable.title
            val badgeText = drawable.shortName

            // The descriptor's title replaces whatever text was set above.
            nameView.text = title

            // The icon is chosen in order: a resource icon, then a text badge from shortName, then
            // the default document icon.
            if (icon != 0)
                iconButton.setIconResource(icon)
            else if (badgeText != null) {
                // 12sp is turned into pixels with the scaled density, so it follows the user's
                // font size.
                val textSize = 12 * resources.displayMetrics.scaledDensity
                val badgeColor = colorOrNull(this@FormatSelectionActivity, R.color.iconInactive)
                val badgeRadius = dpToPx(12f)
                // The padding is a fifth of the radius, so 12dp at density 2 gives a 24px radius
                // and 4.8px padding.
                val badgePadding = badgeRadius / 5

                // If the inactive icon color cannot be resolved, no background tint is passed.
                iconButton.icon = TextBadgeDrawable(badgeText,
                        ColorStateList.valueOf(Color.WHITE),
                        textSize,
                        badgeColor?.let { ColorStateList.valueOf(it.toInt()) },
                        badgeRadius,
                        0f,
                        null,
                        badgePadding)

            } else
                iconButton.setIconResource(R.drawable.document)
        }

    }

    fun createProjectFrom(joParams: JSONObject, action: (Project?, String, Long) -> Unit) {
        val folderId = NavigationItem.currentId()
        // A folder is sent only when the current navigation id is not 0.
        if (folderId != 0L)
            joParams.put("folder", folderId)

        showProgressCancellable(R.string.processing)

        FirestarterK(
            context = this,
            endpoint = "brand/companies/%s/designs".format(activeCompanyKey),
            body = joParams.jsonToRequestBody(),
            baseUrl = ServerUrls.apiBaseUrl(),
            readBodyOnFailure = true
        ) {
            // Success needs status 201 and a body. The project id is read from encoded_id, and the
            // project built from the body is marked as created without opening.
            if (it.status == 201 && it.result != null) {
                val projectId = (it.result as JSONObject).getString("encoded_id")
                val project = (it.result as JSONObject).makeProjectFromJson()?.also { created ->
                    created.setCreatedWithoutOpening(true)
                }
                if (project != null) {
                    // The response is cached under the URL of the single design, built from
                    // companyIdForApi and the new id.
                    val url = ServerUrls.apiBaseUrl() +
                        "brand/companies/%1\$s/designs/%2\$s".format(companyIdForApi, projectId)

                    putCachedResult(url, it.result as JSONObject)
                    activity.insertProjectIntoCaches(project, folderId, wasCreated = true)
                }

                // The callback runs only when dismissProgress2() returns true. The same check
                // guards each failure dialog below.
                if (dismissProgress2())
                    action(project, projectId, folderId)
            } else if (!isOfflineWithToast(activity) && dismissProgress2()) {
                val retryable = it.retryable
                val reason = "create_project_${it.status}"

                // Retryable failures are logged as warnings and the rest as errors, with the
                // parameters and the response body included.
                logThrowable(
                    if (retryable) Log.WARN else Log.ERROR,
                    Exception("Could not create project with format $joParams: ${it.status} - ${it.result.toString().formatAsPreHtml()}")
                )

                if (retryable) {
                    if (snackbarAllowed)
                        activity?.showSuggestContactDialog(reason, string(R.string.please_check_your_connection))
                    else {
                        alertCompatCustom(R.string.please_check_your_internet_connection_and_try_again) {
                            positiveButton(R.string.retry) {
                                showProgressCancellable(R.string.processing)

                                // Retrying first pings the external service, then the internal
                                // one. Only when both succeed is the call repeated with the same
                                // parameters and callback.
                                pingExternal(this@FormatSelectionActivity) { success ->
                                    if (success) {
                                        pingInternal(this@FormatSelectionActivity) { success ->
                                            snackbarAllowed = true

                                            if (success) {
                                                createProjectFrom(joParams, action)
                                            } else {
                                                if (dismissProgress2()) {
                                                    activity?.showSuggestContactDialog(reason, string(R.string.please_check_your_connection))
                                                }
                                            }
                                        }
                                    } else {
                                        if (dismissProgress2()) {
                                            iToastRes(R.string.please_check_your_connection)
                                        }
                                    }
                                }
                            }

                            negativeButton(android.R.string.cancel) { }
                        }.showAlertWithButtonDescriptions()
                    }
                } else {
                    // Failures that cannot be retried go to the contact error dialog.
                    activity?.showContactErrorDialog(reason, messageRes = R.string.failed_to_create_project_from_template_please_contact_s)
                }
            }
        }
    }

    fun trackFormatSelected(format: LayoutFormat) {
        // Every custom format is reported with id "custom", and a missing unit is sent as
        // "unknown".
        val id = if (format.isCustom) "custom" else format.key
        val width = format.width.toString()
        val height = format.height.toString()
        val unit = format.unit ?: "unknown"
        Analytics.logEvent("Selected create format", mapOf(
            "id" to id,
            "width" to width,
            "height" to height,
            "unit" to unit
        ))
    }
}
