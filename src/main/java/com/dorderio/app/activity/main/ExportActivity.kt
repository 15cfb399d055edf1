/*
 * Runs the export screen for one project: a horizontal list of the project's pages that the user
 * selects pages from, plus an overview fragment (only with more than one page) and an options
 * fragment. In onCreate the project, export flow, restrictions and first selection come from the
 * intent or saved state. fetchItems then fills whatever data isLoading still lacks, one piece per
 * pass, and sendRenderCommands shows the pages and creates the fragments. The activity and both
 * fragments share the selected page indices through "cmdPagesSelected" events, each addressed to
 * its receiver by hashCode. The project-name field renames the design through a PATCH request when
 * it loses focus.
 */
package com.dorderio.app.activity.main

import android.os.Bundle
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentContainerView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.model.Cache
import com.dorderio.app.model.Event
import com.dorderio.app.model.ExportFlow
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.model.updateProjectCaches
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.app.network.MethodType
import app.network.NetworkResult
import com.dorderio.app.utilities.fetchFormats
import com.dorderio.app.utilities.fetchFormatsForCurrentCompany
import com.dorderio.app.utilities.getDorderioCompany
import com.dorderio.app.utilities.fetchProjectWithId
import com.dorderio.app.utilities.fetchStandardSizesIfStale
import com.dorderio.app.utilities.getCompanyIdForApi
import com.dorderio.app.utilities.getSizeForRecycler
import com.dorderio.app.utilities.handleCommonEvent
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.renameProject
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.export
import com.dorderio.core.activity.RecyclerActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.visible
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.clearFocusOnImeAction
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.resizeToRecyclerItem
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.util.toJsonString
import com.dorderio.core.util.toast
import com.dorderio.core.util.union
import com.dorderio.core.view.TextInputEditText
import com.dorderio.invitations.R
import com.google.android.material.appbar.AppBarLayout
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import app.dialogs.ServerUrls
import app.dialogs.ApiServer
import app.display.applyHorizontalInsetPadding
import app.display.dpToPxInt
import app.display.isRtl
import app.display.setOnApplyWindowInsets
import app.display.toolbarElevation
import app.display.setTextRes
import com.dorderio.core.util.withArgs
import app.core.args
import app.core.isOnline
import app.core.logInfo
import app.core.setRequestCode
import app.ui.ExportCheckedChangeListener
import app.model.Page
import org.json.JSONObject
import com.dorderio.core.util.marginBottom
import com.dorderio.core.util.marginLeft
import com.dorderio.core.util.marginRight
import com.dorderio.core.util.marginTop
import com.dorderio.app.utilities.prepareRender
import com.dorderio.core.util.setMarginEnd
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ExportActivity : RecyclerActivity<Page>() {

    /**
     * Set from the intent in onCreate and replaced by "cmdGotOpenedPdf" and "cmdUpdateProject"
     * events. It must be assigned before anything reads isLoading or itemsCopy, or the lateinit
     * access throws.
     */
    lateinit var project: Project
    /**
     * Stays null only for template projects whose permissions are still unknown; other projects
     * get an empty JSONObject in onCreate, so they never wait on it.
     */
    var restrictions: JSONObject? = null

    /**
     * True while any data the screen needs is missing. fetchItems fetches these in the order they
     * are listed here, and sendRenderCommands only runs once this is false.
     */
    override val isLoading: Boolean get() =
        !Cache.hasFormatsToShow() ||
                Cache.workspaces.isEmpty() ||
                Cache.teams.isEmpty() ||
                (project.isTemplateProject && restrictions == null) ||
                project.mustReload

    /**
     * A deferred "cmdExecuteAction" forward, stored while canRefresh() is false and run by
     * onRenamed. It is dropped on pause, so it cannot fire after the screen leaves the foreground.
     */
    private var pendingAction3: (() -> Unit)? = null

    override fun onPause() {
        pendingAction3 = null
        super.onPause()
    }

    /**
     * Both fragments are found by tag or created in setCachedItems. They are also compared by
     * hashCode to route selection events.
     */
    var overviewFragment: ScreenFragment? = null
    var optionsFragment: ScreenFragment? = null

    @JvmField
    var selectAllCheckBox: CheckBox? = null

    /**
     * Shows the box as checked whenever at least one page is selected. The listener is detached
     * while isChecked is set so the change made here does not reach ExportCheckedChangeListener.
     * force re-applies the state and listener even if nothing changed.
     */
    fun updateSelectAllCheckBox(force: Boolean) = selectAllCheckBox?.run {
        val allSelected = selectedPages.isNotEmpty()

        if (force || isChecked != allSelected) {
            setOnCheckedChangeListener(null)
            isChecked = allSelected
            setOnCheckedChangeListener(ExportCheckedChangeListener(this@ExportActivity))
        }
    }

    /**
     * Runs on every sendRenderCommands. Existing fragments are looked up by tag first, so
     * fragments restored by the fragment manager are reused and not added a second time.
     */
    override fun setCachedItems(items: Collection<Page>?) {
        super.setCachedItems(items)

        if (overviewFragment == null && project.pages.size > 1)
            overviewFragment = supportFragmentManager.findFragmentByTag(Screen.EXPORT_OVERVIEW.name) as? ScreenFragment

        if (optionsFragment == null)
            optionsFragment = supportFragmentManager.findFragmentByTag(Screen.EXPORT_OPTIONS.name) as? ScreenFragment

        // && binds tighter than ||, so this reads: an overview is needed and missing, or the
        // options fragment is missing.
        if (overviewFragment == null && project.pages.size > 1 || optionsFragment == null) {
            // One copy taken here is given to both new fragments, so they start from the same
            // selection even if selectedPages is replaced later.
            val selectedPages = ArrayList(selectedPages)

            if (overviewFragment == null && project.pages.size > 1) {
                overviewFragment = Screen.EXPORT_OVERVIEW.create().apply {
                    withArgs(
                        "argProject" to project.toJsonString(),
                        "index" to itemIndex
                    )

                    args.putIntegerArrayList("item", selectedPages)
                }

                addFragment(
                    overviewFragment!!,
                    R.id.overviewContainer
                )
            }

            if (optionsFragment == null) {
                optionsFragment = Screen.EXPORT_OPTIONS.create().apply {
                    withArgs(
                        "argProject" to project.toJsonString(),
                        "argExportFlow" to exportFlow.ordinal
                    )

                    // The options fragment gets this activity's itemIndex as its request code.
                    setRequestCode(this@ExportActivity.itemIndex)
                    restrictions?.let { args.putString("argRestrictions", it.toString()) }
                    args.putIntegerArrayList("item", selectedPages)

                    // Only raw PDFs in the PDF-free flavor pass on the password and flatten
                    // settings that came with the intent. Each flag defaults to false when the
                    // extra is absent.
                    if (project.isRawPdf && isPdfFreeFlavor) {
                        if (intent.hasExtra("argNewPassword"))
                            args.putString("argNewPassword", intent.getStringExtra("argNewPassword"))

                        args.putBoolean("argSetPassword", intent.getBooleanExtra("argSetPassword", false))
                        args.putBoolean("argFlattenAnnotations", intent.getBooleanExtra("argFlattenAnnotations", false))
                        args.putBoolean("argFlattenRedactions", intent.getBooleanExtra("argFlattenRedactions", false))
                        args.putBoolean("argFlattenForms", intent.getBooleanExtra("argFlattenForms", false))
                    }
                }

                addFragment(
                    optionsFragment!!,
                    R.id.optionsContainer
                )
            }
        }
    }

    /**
     * Read from the intent by ordinal in onCreate. DOWNLOAD and PRINT start with every page
     * selected when nothing else chose a selection.
     */
    var exportFlow: ExportFlow = ExportFlow.SHARE

    override fun isLiftOnScroll() = super.isLiftOnScroll() || isLandscape

    /**
     * Only selected page positions count as visible.
     */
    override fun isPositionVisible(position: Int) = position in selectedPages

    /**
     * The select-all checkbox menu is only offered when there is more than one page to choose
     * from.
     */
    override val menuId get() = if (project.pages.size > 1) R.menu.checkbox else 0

    override fun isRecycleEnabled() = true

    /**
     * The view cache size is set to 0 before the base clear, and the list is switched to
     * horizontal scrolling afterwards.
     */
    override fun clearViewHolders() {
        recyclerView.setItemViewCacheSize(0)
        super.clearViewHolders()
        (layoutManager as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    override fun getSnackbarAnchorView(): View? = findViewById<View>(R.id.coordinatorLayout) ?: findViewById<View>(android.R.id.content)

    override fun isFocusTrackable(et: EditText) = true

    /**
     * The list always shows the project's own page list, so a replaced project is picked up on the
     * next sendRenderCommands.
     */
    override val itemsCopy get() = project.pages

    override fun createDefaultViewHolder(view: View, viewType: Int): RecyclerViewHolder<Page> = PageViewHolder(view)

    override fun getItemLayoutId(viewType: Int) = R.layout.item_page_export

    /**
     * Toggles the tapped page. With a one-page project whose page is selected the tap is ignored,
     * so that page can never be deselected.
     */
    override fun onItemClick(view: View, position: Int) {
        if (project.pages.size == 1 && selectedPages.size == 1)
            return

        // remove returns false when the index was not selected; only then is it added. Example:
        // with [0, 2] selected, tapping 2 gives [0] and tapping 1 gives [0, 1].
        if (!selectedPages.remove(position))
            selectedPages.add(position)

        // The adapter position is shifted by one when the list has a header.
        notifyItemChanged((if (hasHeader) 1 else 0) + position)
        postPagesSelected()
        updateSelectAllCheckBox(false)
    }

    override val layoutId get() = R.layout.activity_export

    /**
     * Binds one page preview with its selection marks, format name and a status line that is shown
     * when the preview cannot be loaded.
     */
    inner class PageViewHolder(itemView: View) : RecyclerActivityViewHolder(itemView, true) {
        val image: ImageView = itemView.findViewById(R.id.ivPage)
        val statusText: TextView = itemView.findViewById(R.id.tvStatus)
        val formatText: TextView = itemView.findViewById(R.id.tvPageFormat)
        val selectedIcon: View = itemView.findViewById(R.id.ivSelected)
        val selectionBox: View = itemView.findViewById(R.id.vSelectionBox)
        override fun bindItem(position: Int, item: Page) {
            // The page's preview path with a fixed size segment put in by adjustSizePath; a blank
            // result is treated as having no URL.
            val previewPath = item.adjustSizePath("/877/")

            // Selection marks are never drawn for a one-page project, even though its only page is
            // always selected.
            val isSelected = project.pages.size > 1 && position in selectedPages
            selectedIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (isSelected) View.VISIBLE else View.GONE
            // INVISIBLE rather than GONE keeps the status line's space, so the layout does not
            // shift when it appears.
            statusText.visibility = View.INVISIBLE
            formatText.text = item.getDisplayName(project, false)

            // Pages reported as failed by "cmdOnTheFlyJpegIsNowThere" show a fixed broken-image
            // drawable and are not requested again.
            if (item.id in brokenPageIds) {
                loadImage(R.drawable.ic_broken_image_gray_24dp, image, modification = { it.fit().centerInside() })
            } else {
                // Sizing waits for layout because it reads formatText.height. The position check
                // drops the work if the holder was rebound to another page in the meantime.
                image.onLaidOutInRecycler {
                    if (currentPosition == position) {
                        val w = item.width
                        val h = item.height
                        // Size = WIDTH x HEIGHT
                        val size = this@ExportActivity.getSizeForRecycler(
                            Size(w, h),
                            scaleFactor = 0.9f,
                            padding = 10.dpToPxInt,
                            extraHeight = formatText.height
                        )
                        // A non-positive computed size falls back to MATCH_PARENT in that
                        // dimension.
                        layoutParams.width = if (size.width > 0) size.width.toInt() else ViewGroup.LayoutParams.MATCH_PARENT
                        layoutParams.height = if (size.height > 0) size.height.toInt() else ViewGroup.LayoutParams.MATCH_PARENT
                        requestLayout()

                        // Shared image request settings: temporary projects bypass Picasso's disk
                        // and memory caches, and every image is resized to the item, minus the
                        // caption height and padding.
                        val modification: Recycler<Page>.(RequestCreator) -> Unit = {
                            if (project.isTemporary)
                                it.networkPolicy(NetworkPolicy.NO_STORE)
                                    .memoryPolicy(MemoryPolicy.NO_STORE)

                            it.resizeToRecyclerItem(
                                this,
                                extraHorizontalSpace = 10.dpToPxInt,
                                extraVerticalSpace = formatText.height + 10.dpToPxInt
                            )
                        }

                        // Raw PDF pages are rendered locally through prepareRender; other pages
                        // load their preview URL.
                        if (project.isRawPdf)
                            this@ExportActivity.prepareRender(project, position, this) { requestCreator, _ ->
                                recycler?.let { modification(it, requestCreator) }
                            }
                        else {
                            // On a failed load, while the holder still shows this page, this page
                            // may get a fallback image, a server ping, and a status message.
                            loadImageUrl(
                                previewPath.takeUnless { it.isBlank() },
                                this,
                                modification = modification
                            ) { _, success ->
                                if (!success && currentPosition == position) {
                                    // argEditorCurrentPage is 1-based. Example: 3 matches position
                                    // 2. Only that page falls back to argPreviewUrl, and only when
                                    // online and the extra is non-empty.
                                    recycler?.activity2?.let { activity ->
                                        if (
                                            position == activity.intent.getIntExtra("argEditorCurrentPage", 0) - 1 &&
                                            activity.isOnline()
                                        ) {
                                            val previewUrl = activity.intent.getStringExtra("argPreviewUrl")
                                            if (previewUrl != null && previewUrl.isNotEmpty())
                                                loadImage(previewUrl, image, modification = modification)
                                        }

                                        (recycler as? ExportActivity)?.project?.pingAndNotifyForPage(activity, position + 1, item)

                                        // After the ping for page number position + 1, the status
                                        // line tells whether a preview is being generated or the
                                        // device is offline.
                                        statusText.setTextRes(if (activity.isOnline()) R.string.generating_design_preview else R.string.please_check_your_connection)
                                        statusText.visible()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Pings use 1-based page numbers, the same as in the failure path of bindItem.
         */
        override fun onItemBound(position: Int, item: Page) {
            project.cancelPendingPings(position + 1, item)
        }
    }

    /**
     * A concurrent set, so it can be filled from event handling and read during binding without
     * extra locking. onCreateView empties it.
     */
    private val brokenPageIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    /**
     * Zero-based page indices. Replaced wholesale from saved state, the intent or
     * "cmdPagesSelected", not only mutated.
     */
    var selectedPages: MutableList<Int> = mutableListOf()

    /**
     * Handles bus events. Most commands only act when event.number equals this activity's
     * hashCode, which is how they are addressed to this instance.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdKillExportActivity" ->
                finish()
            "cmdExecuteAction" -> {
                if (event.number == hashCode()) {
                    // Clearing focus fires the name field's focus listener, which may start a
                    // rename before the action is forwarded.
                    findViewById<TextInputEditText>(R.id.etProjectName).clearFocus()

                    // While canRefresh() is false, the forward to the options fragment is stored
                    // and onRenamed runs it after the rename answer.
                    if (canRefresh()) {
                        optionsFragment?.let {
                            Event("cmdExecuteAction", "", it.hashCode(), null, event.data).post(0L)
                        }
                    } else {
                        pendingAction3 = {
                            optionsFragment?.let {
                                Event("cmdExecuteAction", "", it.hashCode(), null, event.data).post(0L)
                            }
                        }
                    }
                }
            }
            "cmdGotOpenedPdf" -> {
                // Only an answer to the "cmdRequestOpenedPdf" sent from onCreateView for this same
                // project replaces it.
                if (event.project == project && event.number == hashCode())
                    project = event.project!!
            }
            "cmdPagesSelected" -> {
                // A fragment changed the selection. Here event.extra holds the sender's hashCode:
                // if the overview sent it, the options fragment is told, otherwise the overview
                // is.
                if (event.number == hashCode()) {
                    @Suppress("UNCHECKED_CAST")
                    val pages = event.data as MutableList<Int>
                    val previousValues = selectedPages
                    // A copy is stored, so the sender's list and the stored selection are not the
                    // same object.
                    selectedPages = pages.toMutableList()

                    // scrollTo runs for each index in the old selection or the new one, so both
                    // newly selected and deselected pages are covered.
                    pages.union(previousValues).forEach {
                        scrollTo(it)
                    }

                    updateSelectAllCheckBox(false)

                    (event.extra as Int).let { index ->
                        if (index == overviewFragment?.hashCode()) optionsFragment else overviewFragment
                    }?.let { target ->
                        Event("cmdPagesSelected", "", target.hashCode(), null, selectedPages).post(0L)
                    }
                }
            }
            "cmdOnTheFlyJpegIsNowThere" -> {
                // event.string carries the project's encoded id and event.delay carries the page
                // id; a false flag marks the page as broken before it is refreshed.
                if (event.string == project.encodedId)
                    items.firstOrNull { event.delay != null && event.delay == it.id }?.let {
                        if (event.flag == false)
                            brokenPageIds.add(it.id)

                        refreshItem(it)
                    }
            }
            "cmdUpdateProject" -> {
                // The same project arrived with new data. It replaces the current one and is
                // written back into the intent's "argProject", so onCreate reads the updated copy
                // if the activity is recreated.
                if (project == event.project) {
                    project = event.project!!

                    intent?.putExtra("argProject", project.toJsonString())

                    // Pages are only shown again once nothing is still loading.
                    if (!isLoading)
                        sendRenderCommands()
                }
            }
            else -> handleCommonEvent(event)
        }
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        appBarOffset = verticalOffset

        currentScreen?.onOffsetChanged(appBarLayout, verticalOffset)

        if (!isLandscape)
            // In portrait the toolbar gets its elevation once the app bar has scrolled more than 4
            // px; landscape keeps its own.
            toolbar?.elevation = if (verticalOffset < -4) toolbarElevation else 0f
    }

    /**
     * Reads project, flow, restrictions and selection before and after super.onCreate, then closes
     * the screen if the project has no id or no pages.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // A missing or unreadable "argProject" gives an empty Project, which the final check
        // closes.
        project = intent.extras?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: Project()
        // The intent stores the flow as an ordinal; without the extra the default SHARE stays.
        exportFlow = ExportFlow.values()[intent.getIntExtra("argExportFlow", exportFlow.ordinal)]

        // Saved state wins over the intent. A template project without either stays null so
        // fetchItems loads its permissions; any other project gets an empty object and never waits
        // for it.
        restrictions = when {
            savedInstanceState?.containsKey("argRestrictions") == true ->
                JSONObject(savedInstanceState.getString("argRestrictions")!!)
            intent.hasExtra("argRestrictions") -> JSONObject(intent.getStringExtra("argRestrictions")!!)
            project.isTemplateProject -> null
            else -> JSONObject()
        }

        // project and restrictions are already set here, because isLoading reads both.
        super.onCreate(savedInstanceState)

        // The first source that applies sets the selection: one page, saved state, intent, the
        // opened page index, then all pages for download or print. A share with none of these
        // starts empty.
        if (project.pages.size == 1) {
            selectedPages.add(0)
        } else if (savedInstanceState?.containsKey("item") == true) {
            selectedPages = savedInstanceState.getIntegerArrayList("item")!!
        } else if (intent.hasExtra("item")) {
            selectedPages = intent.getIntegerArrayListExtra("item")!!
        } else if (itemIndex > -1) {
            selectedPages.add(itemIndex)

            // The list scrolls to the opened page only on the first creation, not after
            // recreation.
            if (savedInstanceState == null)
                setScrollPosition(itemIndex)
        } else if (exportFlow == ExportFlow.DOWNLOAD || exportFlow == ExportFlow.PRINT)
            selectedPages.addAll(project.pages.indices)

        // With the sizes already cached nothing is fetched, so the pages and options are shown now,
        // once the selection they read is made.
        if (!isLoading)
            sendRenderCommands()

        logInfo("Export onCreate")

        title = if (project.isCreatedWithoutOpening) null else project.title

        // This runs after the rest of setup, so an empty project still passes through it before
        // the screen closes.
        if (project.encodedId.isEmpty() || project.pages.isEmpty())
            finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val result = super.onCreateOptionsMenu(menu)

        (menu.findItem(R.id.checkbox)?.actionView as? CheckBox)?.let { checkBox ->
            export.checkBox.selectAll.set(checkBox)
            // Kept so updateSelectAllCheckBox can reach the menu's action view; it is also
            // registered with the export test hook.
            selectAllCheckBox = checkBox
            checkBox.setMarginEnd(8.dpToPxInt)
            checkBox.setToastOnLongClick(android.R.string.selectAll)

            // Forced so the listener is attached and the state matches the selection made in
            // onCreate.
            updateSelectAllCheckBox(true)
        }

        return result
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Saved as a copy together with the restrictions, both read back in onCreate.
        outState.putIntegerArrayList("item", ArrayList(selectedPages))
        restrictions?.let { outState.putString("argRestrictions", it.toString()) }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // A raw PDF in the PDF-free flavor asks for the opened PDF, tagged with this activity's
        // hashCode so the "cmdGotOpenedPdf" answer passes the check in onEventMainThread.
        if (project.isRawPdf && isPdfFreeFlavor)
            Event("cmdRequestOpenedPdf", "", hashCode(), null, null, null, project).post(0L)

        super.onCreateView(savedInstanceState)

        addTestItemsFlat()

        export.largePageList.set(recyclerView)
        export.textField.projectName.set(findViewById<TextInputEditText>(R.id.etProjectName))

        // Broken marks are cleared each time the view is built, so those pages are tried again.
        brokenPageIds.clear()

        // One twentieth of the portrait width, for example 54 px on a 1080 px wide screen, used as
        // side padding and added to the start-side margin.
        val initialHorizontalPadding = portraitSize.x / 20

        recyclerView.marginTop = recyclerView.paddingTop * 2
        recyclerView.setPadding(
            initialHorizontalPadding,
            recyclerView.paddingTop,
            initialHorizontalPadding,
            recyclerView.paddingBottom
        )

        // Only the start side, left or right depending on RTL, gets the system inset plus that
        // padding.
        recyclerView.setOnApplyWindowInsets {
            if (isRtl)
                marginRight = it.systemWindowInsetRight + initialHorizontalPadding
            else
                marginLeft = it.systemWindowInsetLeft + initialHorizontalPadding
        }

        // Landscape puts the end-side inset on the content and grows the overview container by the
        // bottom inset. Portrait instead pulls the options container down by a negative margin
        // equal to the top plus bottom insets.
        if (isLandscape) {
            appBarLayout?.applyHorizontalInsetPadding(true)

            findViewById<LinearLayout>(R.id.llContent)?.setOnApplyWindowInsets {
                if (isRtl)
                    marginLeft = it.systemWindowInsetLeft
                else
                    marginRight = it.systemWindowInsetRight
            }

            // The layout height is read once, so repeated inset callbacks add the inset to the
            // original height rather than to the last result.
            val initialHeight = findViewById<FragmentContainerView>(R.id.overviewContainer).layoutParams.height

            findViewById<FragmentContainerView>(R.id.overviewContainer).setOnApplyWindowInsets {
                layoutParams.height = it.systemWindowInsetBottom + initialHeight
                marginBottom = it.systemWindowInsetBottom
            }
        } else
            findViewById<FragmentContainerView>(R.id.optionsContainer).setOnApplyWindowInsets {
                (layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                    -it.systemWindowInsetTop - it.systemWindowInsetBottom
            }

        // With a single page no overview fragment is created, so its container is hidden.
        if (project.pages.size == 1)
            findViewById<FragmentContainerView>(R.id.overviewContainer).visibility = View.GONE

        // The name field is only shown for projects created without opening. Leaving it with a
        // changed title starts renameProject, with onRenamed as the answer.
        if (!project.isCreatedWithoutOpening)
            findViewById<TextInputEditText>(R.id.etProjectName).visibility = View.GONE
        else {
            findViewById<TextInputEditText>(R.id.etProjectName).run {
                setText(project.title)

                clearFocusOnImeAction(null)

                setOnFocusChangeListener { _, hasFocus ->
                    val title = text.toString()

                    if (!hasFocus && title != project.title)
                        renameProject(project, title, onRenamed(title))
                }
            }
        }
    }

    /** Renames [project] (its design) to [title]; [callback] gets the answer. */
    fun renameProject(project: Project, title: String, callback: (NetworkResult<JSONObject>) -> Unit) {
        // Loading stays on until the callback runs; onRenamed is the callback that clears it.
        setLoading(true)
        FirestarterK(this, "brand/companies/${getCompanyIdForApi()}/designs/${project.designId}",
            jsonToRequestBody(JSONObject().put("name", title)), method = MethodType.PATCH, callback = callback)
    }

    /** The answer to renaming the project to [title]. */
    fun onRenamed(title: String): (NetworkResult<JSONObject>) -> Unit = { result ->
                            if (result.status == 200) {
                                // Only status 200 changes the title and caches. The field is reset
                                // to project.title either way, so a failed rename shows the old
                                // name again, and a deferred action then runs.
                                project.setTitle(title)
                                updateProjectCaches(project)
                                toast(R.string.finished)
                            } else
                                showRequestError()

                            clearLoading()

                            this@ExportActivity.findViewById<TextInputEditText>(R.id.etProjectName)?.setText(project.title)

                            pendingAction3?.invoke()
                            pendingAction3 = null
                        }

    /**
     * Fetches at most one missing piece per call. Its callback calls fetchItems again while
     * isLoading is still true, so missing pieces are fetched in turn. Example: with no formats and
     * no teams, the first call fetches formats and the second fetches the standard sizes.
     */
    override fun fetchItems(refresh: Boolean) {
        val onFetchedAllData: (Boolean) -> Unit = { success ->
            when {
                // Some data is still missing after a successful fetch, so fetching continues with
                // the next piece.
                success && isLoading -> fetchItems(refresh)
                !success -> {
                    // After a failure only raw PDFs in the PDF-free flavor are shown anyway; all
                    // other projects just stop loading.
                    if (!project.isRawPdf || !isPdfFreeFlavor)
                        clearLoading()
                    else {
                        sendRenderCommands()
                        clearLoading()
                    }
                }
                else -> {
                    sendRenderCommands()
                    clearLoading()
                }
            }
        }

        // Nothing is missing, so this only clears the loading state; showing the pages is left to
        // onCreate and the event handlers.
        if (!isLoading)
            clearLoading()
        else
            when {
                // The three cache checks mirror isLoading in the same order. The extra-format
                // fetch counts as a success only if it produced more formats.
                Cache.formats.isEmpty() -> fetchFormatsForCurrentCompany { onFetchedAllData(it) }
                Cache.workspaces.isEmpty() || Cache.teams.isEmpty() -> fetchStandardSizesIfStale(onFetchedAllData)
                !Cache.hasFormatsToShow() -> getDorderioCompany("dorderio") { onFetchedAllData(Cache.getMoreFormats().isNotEmpty()) }
                else -> {
                    // A template project needs its permission JSON. It is stored, announced with
                    // the template id in "cmdRestrictionsLoaded", and the pages are shown; a null
                    // result only shows an error.
                    if (project.isTemplateProject && restrictions == null) {
                        FirestarterK<Any>(
                            this,
                            "brand/companies/%1\$s/templates/%2\$s/templatepermissions/me".format(
                                getCompanyIdForApi(),
                                project.templateId
                            ),
                            baseUrl = ApiServer.baseUrl()
                        ) { result ->
                            clearLoading()
                            val json = result.result as JSONObject?
                            if (json != null) {
                                restrictions = json
                                Event(
                                    "cmdRestrictionsLoaded", "", 0, null, restrictions,
                                    null, null, null, null, null, project.templateId
                                ).post(0L)
                                sendRenderCommands()
                            } else
                                showRequestError()
                        }
                    } else {
                        sendRenderCommands()
                        clearLoading()
                    }
                }
            }

        // Independent of the chain above, a project marked mustReload is fetched again by its
        // encoded id, and the caches are updated if it arrives.
        if (project.mustReload) {
            setProgressVisibility(View.VISIBLE)

            fetchProjectWithId(project.encodedId) { project ->
                setProgressVisibility(View.GONE)

                if (project != null)
                    updateProjectCaches(project)
            }
        }
    }

    /** Shows the pages once the data they need is loaded (raw PDF pages are rendered as they are bound). */
    fun sendRenderCommands() = setCachedItems(itemsCopy)

    /**
     * Sends the current selection to each existing fragment, addressed by its hashCode; missing
     * fragments are skipped.
     */
    fun postPagesSelected() = sequenceOf(
        overviewFragment,
        optionsFragment
    ).forEach { fragment ->
        fragment?.let {
            Event("cmdPagesSelected", "", it.hashCode(), null, selectedPages).post(0L)
        }
    }


    companion object {
        const val DEFAULT_VALUE = 0
    }
}
