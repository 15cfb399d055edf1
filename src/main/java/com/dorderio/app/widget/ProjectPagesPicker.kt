/*
 * Shows a project's pages in a grid and lets the user choose pages, reporting the choice as an
 * Event addressed by the caller id. onCreate reads the flow flags, the project and the starting
 * selection from the arguments, and fetchItems replaces that project with a freshly fetched one.
 * Each PageViewHolder draws a selection mark and loads a preview, rendering raw PDFs through
 * BridgeUtils and otherwise loading an image URL. In the multi-select flow a tap toggles the
 * selected array, which survives recreation, and the positive button posts every selected index;
 * in the single-selection flow a tap posts one index and dismisses.
 */
package com.dorderio.app.widget

import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import app.core.argButtonText
import app.core.argCallerId
import app.core.args
import app.core.isAlive
import app.display.ResourceHelper
import com.dorderio.app.model.Event
import app.model.Page
import com.dorderio.app.model.Project
import com.dorderio.app.model.updateProjectCachesWithDefaults
import app.util.BridgeUtils
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.fetchProjectWithId
import com.dorderio.app.utilities.loadPagePreview
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.utilities.test.popup
import com.dorderio.app.utilities.test.projectPagePicker
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.DialogScreenFragment
import com.dorderio.core.fragment.RecyclerListFragment
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.putJsonExtra
import com.dorderio.core.view.Button
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ProjectPagesPicker : RecyclerListFragment<Page>() {

    private lateinit var project: Project
    /**
     * One flag per page position. In the schedule flow it is empty, so every read of it is guarded
     * by a scheduleFlow check first.
     */
    lateinit var selected: BooleanArray
    /**
     * Set only by the positive button; beforeDismiss reads it to decide whether to post a
     * cancellation.
     */
    private var selectionConfirmed = false
    private lateinit var callerId: String
    private lateinit var acceptButtonText: String
    private var scheduleFlow = false
    /**
     * Also true whenever scheduleFlow is true, because onCreate derives it that way.
     */
    private var singleSelectionFlow = false
    override val screenTitle = "Project Pages Picker"

    /**
     * IDs of pages for which the on-the-fly JPEG event reported no success. Their previews are loaded accordingly.
     */
    private val pendingPageIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    override fun isRecycleEnabled() = true

    override fun getLayoutRes(position: Int) = R.layout.item_page_order

    /**
     * Returns the project's own page list, so assigning a new project in fetchItems changes what
     * the list shows.
     */
    override val itemsCopy: List<Page>
        get() = project.pages

    override val isLoading: Boolean
        get() = project.mustReload

    override val layoutRes
        get() = when {
            scheduleFlow -> R.layout.dialog_options
            singleSelectionFlow -> R.layout.fragment_static_list
            else -> R.layout.dialog_project_pages_picker
        }

    override val spanCount: Int
        get() {
            val a = activity
            val size = if (a is ToolbarActivity)
                a.landscapeSize
            else
                ResourceHelper.getScreenSize(ResourceHelper.resourcesConfiguration, true, null)

            // One column per 100 px of width, half as many in landscape
            val count = size.x / 100f / if (orientation == Configuration.ORIENTATION_LANDSCAPE) 2 else 1
            // Worked example: 1080 px wide in portrait gives 10.8, so 10 columns; 1920 px in
            // landscape gives 9.6, so 9. A non-positive count falls back to 2.
            return if (count > 0f) count.toInt() else 2
        }

    override val dialogType: DialogScreenFragment.Type
        get() = if (scheduleFlow || singleSelectionFlow) DialogScreenFragment.Type.SHEET else super.dialogType

    override val titleRes: Int
        get() = when {
            scheduleFlow -> R.string.tap_page_to_schedule
            singleSelectionFlow -> R.string.tap_pages_to_select_them
            else -> 0
        }

    override fun createDefaultViewHolder(view: View, position: Int) = PageViewHolder(view)

    /**
     * The short-circuit on scheduleFlow keeps this from indexing the empty selection array.
     */
    override fun isPositionVisible(position: Int) = !scheduleFlow && selected[position]

    /**
     * Serves as the tap handler. In single selection it posts a one-element index array and
     * closes; otherwise it flips that page's flag and redraws only its row.
     */
    override fun setViewMargin(view: View, position: Int) {
        if (singleSelectionFlow) {
            Event("cmdPagesSelected", callerId, data = intArrayOf(position)).post(0L)
            dismiss()
        } else {
            selected[position] = !selected[position]
            refreshItem(position)
        }
    }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        scheduleFlow = args.getBoolean("argScheduleFlow")
        singleSelectionFlow = scheduleFlow || args.getBoolean("argSingleSelectionFlow")

        // Falls back to an empty Project when the argument is missing; initContent then dismisses
        // if the encoded id is empty.
        project = arguments?.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: Project()
        // Saved state takes priority. Otherwise the page at the "index" argument starts selected,
        // so that index must lie within the page count.
        selected = bundle?.getBooleanArray("item") ?: if (scheduleFlow) BooleanArray(0) else BooleanArray(project.pages.size).apply {
            this[args.getInt("index")] = true
        }

        // A caller id is required; the !! throws if it is absent.
        callerId = argCallerId!!
        acceptButtonText = argButtonText ?: ResourceHelper.string(android.R.string.ok)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * event.string carries the project id and event.delay the page id. A false flag marks the page
     * as pending, so the next load treats it as cached and forces a decode.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOnTheFlyJpegIsNowThere" ->
                if (event.string == project.encodedId) {
                    val item = items.find { event.delay == it.id }

                    if (item != null) {
                        if (event.flag == false)
                            pendingPageIds += item.id

                        refreshItem(items.indexOf(item))
                    }
                }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stored under the same "item" key that onCreate reads back.
        outState.putBooleanArray("item", selected)
    }

    override fun configureAlert(db: AlertDialog.Builder) {
        with (db) {
            // Posts the indices whose flags are set, for example [false, true, true] becomes [1,
            // 2].
            setPositiveButton(acceptButtonText) { _, _ ->
                Event("cmdPagesSelected", callerId, data = selected.indices.filter { selected[it] }.toIntArray()).post(0L)

                selectionConfirmed = true

                dismiss()
            }
            setNegativeButton(android.R.string.cancel) { dialog, _ -> dialog.cancel() }
        }
    }

    override fun initContent(bundle: Bundle?) {
        super.initContent(bundle)

        projectPagePicker.button.selectAll.set(view?.findViewById<Button>(R.id.bSelectAll))
        projectPagePicker.pageList.set(recyclerView)

        // Keeps the list at least half the screen height even when there are few pages.
        recyclerView.minimumHeight = ResourceHelper.getScreenSize(ResourceHelper.resourcesConfiguration, false, null).y / 2

        if (titleRes != 0)
            view?.findViewById<TextView?>(R.id.tvTitle)?.setText(titleRes)

        // Pending marks belong to the previous content and are dropped on each init.
        pendingPageIds.clear()

        if (project.encodedId.isEmpty())
            dismissAllowingStateLoss()
        else if (!singleSelectionFlow)
            // When every page is already selected this clears them all; otherwise it selects them
            // all. setItems then rebinds every row.
            view?.findViewById<Button>(R.id.bSelectAll)?.setOnClickListener {
                val allSelected = selected.all { it }

                for (i in selected.indices)
                    selected[i] = !allSelected
                setItems()
            }
    }

    override fun beforeDismiss() {
        if (!selectionConfirmed)
            Event("cmdPagesSelectionCancelled", callerId).post(0L)
    }

    override fun fetchItems(refresh: Boolean) {
        setProgress(0)

        // On success the fetched project is also written back into the arguments, so a recreated
        // fragment starts from the fresh copy. On failure the error is shown and the picker
        // closes.
        fetchProjectWithId(activity, project.encodedId) {
            setProgress(8)

            if (it != null) {
                project = it

                arguments?.putJsonExtra("argProject", it)
                activity.updateProjectCachesWithDefaults(it)

                setItems()

                clearLoading()
            } else {
                clearLoading()
                showRequestError()
                dismiss()
            }
        }
    }

    override fun onShowAlertDialog(d: AlertDialog) {
        // Registers the dialog buttons with the projectPagePicker and popup holders.
        projectPagePicker.button.confirm.set(d.getButton(AlertDialog.BUTTON_POSITIVE))
        popup.button.cancel.set(d.getButton(AlertDialog.BUTTON_NEGATIVE))
    }

    inner class PageViewHolder(
        view: View
    ) : RecyclerListFragment<Page>.BaseRecyclerViewHolder(view) {

        private val previewCard: CardView = itemView.findViewById(R.id.flPreview)
        private val pageImage: ImageView = itemView.findViewById(R.id.ivPage)
        private val pageNumber: TextView = itemView.findViewById(R.id.tvPage)
        private val selectedIcon: View = itemView.findViewById(R.id.ivSelected)
        private val selectionBox: View = itemView.findViewById(R.id.vSelectionBox)

        override fun onItemBound(position: Int, item: Page) {
            // Page numbers passed to the project are 1-based, hence position + 1.
            project.cancelPendingPings(position + 1, item)
        }

        override fun bindItem(position: Int, item: Page) {
            // Schedule flow never shows a selection mark.
            val isSelected = !scheduleFlow && selected[position]
            selectedIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (isSelected) View.VISIBLE else View.GONE

            // Defers loading until the row is laid out. For projects created without opening, the
            // request skips storing in both the network and memory caches.
            whenLaidOut(position) {
                val modification = { recycler: Recycler<Page>, request: RequestCreator, fromCache: Boolean ->
                    if (project.isCreatedWithoutOpening)
                        request
                            .networkPolicy(NetworkPolicy.NO_STORE)
                            .memoryPolicy(MemoryPolicy.NO_STORE)

                    request.loadPagePreview(item, recycler, cornerRadius = ResourceHelper.dpToPx(12f), alwaysDecode = fromCache)
                }
                previewCard.setCardBackgroundColor(ResourceHelper.color(this@ProjectPagesPicker, R.color.image_loading_background))

                // Raw PDFs are rendered locally. The callback only applies the request while the
                // picker is still alive.
                if (project.isRawPdf) {
                    activity?.let { a ->
                        BridgeUtils.prepareRender(a, project, position, pageImage, size = RenderSize.SMALL) { request, fromCache ->
                            (recycler as? ProjectPagesPicker)?.takeIf { it.isAlive }?.let { modification(it, request, fromCache) }
                        }
                    }
                } else
                    loadImageUrl(item.adjustSizePath("/344/"), pageImage, caller = this, modification = { request ->
                        modification(this, request, item.id in (this as ProjectPagesPicker).pendingPageIds)
                    }) { _, fromCache ->
                        val rc = recycler as? ProjectPagesPicker ?: return@loadImageUrl

                        // Trace: a network load of a non-pending page at an unchanged position
                        // pings the project for that page. A cached or pending load at an
                        // unchanged position clears the loading background. If the holder has
                        // since moved to another position, nothing happens.
                        if (!fromCache && item.id !in rc.pendingPageIds || adapterPosition != position) {
                            if (!fromCache && adapterPosition == position) {
                                val project = rc.project
                                rc.activity?.let { a ->
                                    project.pingAndNotifyForPage(a, position + 1, item)
                                }
                            }
                        } else
                            previewCard.setCardBackgroundColor(Color.TRANSPARENT)
                    }
            }

            // Shows the 1-based page number, formatted by ResourceHelper.
            pageNumber.setText(ResourceHelper.formatInt(position + 1))
        }

    }

    companion object {
        const val NO_FLAGS = 0
    }
}
