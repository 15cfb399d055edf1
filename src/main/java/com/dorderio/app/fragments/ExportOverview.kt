/*
 * Shows a project's pages as a horizontal strip of thumbnails and keeps a list of selected
 * zero-based positions that survives recreation through the saved state. setViewMargin toggles a
 * position, redraws it and broadcasts the new list as a "cmdPagesSelected" event.
 * onEventMainThread takes in updates from events: a replaced project, an outside selection list,
 * and reports about on-the-fly JPEGs, where failed pages go into pendingPageIds. Thumbnails are
 * rendered locally for raw PDFs and loaded from a URL otherwise. A failed URL load asks the
 * project to ping for that page.
 */
package com.dorderio.app.fragments

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.test.export
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.putJsonExtra
import com.dorderio.core.util.union
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import app.model.Page
import app.display.dpToPxInt
import app.display.formatInt
import app.display.isRtl
import app.display.setOnApplyWindowInsets
import app.core.argIndex
import app.core.argumentsBundle
import app.core.hostActivity
import app.core.logVerbose
import com.dorderio.app.utilities.prepareRender
import com.dorderio.core.util.setPaddingAll
import com.dorderio.core.util.setPaddingLeft
import com.dorderio.core.util.setPaddingRight

class ExportOverview : RecyclerListFragment2<Page>() {

    override val screen = Screen.EXPORT_OVERVIEW

    /**
     * Set in onCreate from the "argProject" argument, then replaced by "cmdGotOpenedPdf" and
     * "cmdUpdateProject" events.
     */
    lateinit var project: Project

    /**
     * Zero-based page positions in the order they were toggled on. Bound rows and the saved state
     * both read it.
     */
    var selectedPages: MutableList<Int> = mutableListOf()

    /**
     * Ids of pages whose JPEG was reported missing. These rows show a placeholder instead of
     * loading. The set is emptied whenever views are rebuilt.
     */
    val pendingPageIds: MutableSet<Long> = Collections.newSetFromMap(ConcurrentHashMap())

    /**
     * Items come straight from the project with no fetch, so there is never a loading phase to
     * finish.
     */
    override val isLoading get() = false

    override fun markLoaded() {
    }

    override val isRefreshDisabled get() = true

    override fun isRecycleEnabled() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val arguments = argumentsBundle()

        // A missing or unreadable argument falls back to an empty Project rather than failing.
        project = arguments.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: Project()

        // The argument index is applied only on first creation, so recreation does not jump back
        // to it.
        if (savedInstanceState == null)
            currentIndex = argIndex()

        // A saved selection wins over the argument. If neither holds "item", the !! throws.
        selectedPages = if (savedInstanceState != null && savedInstanceState.containsKey("item"))
            savedInstanceState.getIntegerArrayList("item")!!
        else
            arguments.getIntegerArrayList("item")!!
    }

    override fun restoreInstanceState(savedInstanceState: Bundle?) {
        // Only raw PDFs in the free flavor post a request. The request is tagged with this
        // fragment's hashCode, which the "cmdGotOpenedPdf" handler checks.
        if (project.isRawPdf) {
            if (isPdfFreeFlavor) {
                Event(
                    "cmdRequestOpenedPdf",
                    number = hashCode(),
                    project = project
                ).post(0)
            }
        }

        super.restoreInstanceState(savedInstanceState)

        if (shown) setupScrollListener()

        export.smallPageList.set(recyclerView)

        // Clearing lets rebuilt rows try their images again.
        pendingPageIds.clear()

        recyclerView.run {
            setPaddingAll(dpToPxInt(3))

            // Each side is computed from the opposite, unchanged padding, so repeated inset
            // callbacks do not pile up. For example, 6px base and a 48px left inset give 54px.
            setOnApplyWindowInsets {
                if (isRtl)
                    setPaddingRight(paddingLeft + it.systemWindowInsetRight)
                else
                    setPaddingLeft(paddingRight + it.systemWindowInsetLeft)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // putIntegerArrayList needs an ArrayList, and copying keeps later toggles out of the saved
        // bundle.
        outState.putIntegerArrayList("item", ArrayList(selectedPages))
    }

    override val layoutRes get() = R.layout.fragment_static_list

    override fun clearViewHolders() {
        // The cast assumes setupLayoutManager installs a LinearLayoutManager. Orientation is
        // forced to horizontal after each reset.
        setupLayoutManager()
        (layoutManagerSafe as LinearLayoutManager).orientation = LinearLayoutManager.HORIZONTAL
    }

    override fun getLayoutRes(viewType: Int) = R.layout.item_page_export_overview

    /**
     * Reads the current project each time, so swapping project and calling refresh shows its
     * pages.
     */
    override val itemsCopy get() = project.pages

    override fun createDefaultViewHolder(v: View, viewType: Int) = ViewHolder(v)

    override fun isPositionVisible(position: Int) = selectedPages.contains(position)

    /**
     * remove here removes by value. A position already present is dropped, otherwise it is
     * appended. For example, [0, 2] with 2 gives [0], and with 1 gives [0, 2, 1].
     */
    override fun setViewMargin(v: View, position: Int) {
        if (!selectedPages.remove(position))
            selectedPages.add(position)

        notifyItemChanged(toAdapterPosition(position))

        // Posts the live list. The number is the host activity's hashCode, while the handler below
        // only accepts this fragment's own hashCode.
        Event(
            "cmdPagesSelected",
            number = hostActivity()?.hashCode() ?: 0,
            data = selectedPages,
            extra = hashCode()
        ).post(0)
    }

    inner class ViewHolder(v: View) : BaseItemHolder(v, true) {
        val pageImage: ImageView = v.findViewById(R.id.ivPage)
        val selectedIcon: View = v.findViewById(R.id.ivSelected)
        val pageNumber: TextView = v.findViewById(R.id.tvPage)
        val selectionBox: View = v.findViewById(R.id.vSelectionBox)

        init {
            // Adjust width to be a square
            pageImage.onLaidOutInRecycler {
                // Runs once the view has a measured height.
                layoutParams.width = height
                requestLayout()
            }
        }

        override fun onItemBound(position: Int, item: Page) {
            // Page numbers passed to the project are one-based, hence position + 1.
            project.cancelPendingPings(position + 1, item)
        }

        override fun bindItem(position: Int, item: Page) {
            val isSelected = selectedPages.contains(position)
            selectedIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
            selectionBox.visibility = if (isSelected) View.VISIBLE else View.GONE
            pageNumber.text = formatInt(position + 1)

            // Pending pages get the broken-image drawable, fitted inside, and skip both render
            // paths.
            if (pendingPageIds.contains(item.id))
                loadImage(R.drawable.ic_broken_image_gray_24dp, pageImage, modification = { _, it ->
                    it.fit().centerInside()
                })
            else {
                pageImage.onLaidOutInRecycler {
                    // Raw PDFs are rendered locally at TINY size, and every other project loads
                    // its image from a URL.
                    if (project.isRawPdf) {
                        activity?.prepareRender(
                            project,
                            position,
                            this,
                            size = RenderSize.TINY
                        ) { creator, _ -> creator.fit().centerCrop() }
                    } else {
                        loadImage(
                            item.adjustSizePath("/344/"),
                            this,
                            context = this@ViewHolder,
                            modification = { _, it ->
                                if (project.isCreatedWithoutOpening)
                                    it.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                                it.fit().centerCrop()
                            },
                            callback = { _, isPdfThumb ->
                                logVerbose("onPageLoadFailed: ${item.thumbnailUrl}")
                                if (!isPdfThumb && dataIndex == position)
                                    (recycler as? ExportOverview)?.run { project.pingAndNotifyForPage(activity ?: return@run, position + 1, item) }
                            }
                        )
                    }
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdOnTheFlyJpegIsNowThere" ->
                if (event.string == project.encodedId) {
                    // event.delay carries the page id. A flag of false marks the page pending, and
                    // the row is refreshed either way.
                    items.firstOrNull { event.delay == it.id }?.let { page ->
                        if (event.flag == false) pendingPageIds += page.id
                        refreshItem(page)
                    }
                }
            "cmdGotOpenedPdf" ->
                if (event.project == project && event.number == hashCode())
                    // Adopts the instance from the event, but only for the reply to this
                    // fragment's own request.
                    project = event.project!!
            "cmdPagesSelected" ->
                if (event.number == hashCode()) {
                    val newSelectedPages = event.data as MutableList<Int>
                    val oldSelectedPages = selectedPages
                    // Copying keeps this fragment from sharing the event's list.
                    selectedPages = newSelectedPages.toMutableList()
                    // Redraws every position in either list, so rows that lost and rows that
                    // gained selection both update. For example, old [1, 3] and new [3, 4] redraw
                    // 1, 3 and 4.
                    newSelectedPages.union(oldSelectedPages).forEach { refreshItem(it) }
                }
            "cmdUpdateProject" -> {
                if (project == event.project) {
                    project = event.project!!
                    // Writes the update back into the arguments so a recreated fragment reads it
                    // in onCreate.
                    arguments?.putJsonExtra("argProject", project)
                    refresh()
                }
            }
        }
    }
}
