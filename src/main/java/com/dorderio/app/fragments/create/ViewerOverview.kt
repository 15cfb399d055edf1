/*
 * Shows a project's pages as a scrolling strip of thumbnails and tracks the selected page in
 * currentPage, which is saved and restored under the "index" key. Binding a page sizes its
 * ImageView from the page's dimensions, then either renders a raw PDF page or loads an image URL,
 * and both paths apply the same request settings. Selecting a page posts "cmdPageSelected" tagged
 * with this fragment's hashCode, so the fragment ignores its own event when it comes back.
 * onEventMainThread sends incoming events to handlers that replace the project, scroll, mark pages
 * pending or refresh items. pendingPageIds is emptied each time the view is created.
 */
package com.dorderio.app.fragments.create

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.Screen
import com.dorderio.app.model.Event
import com.dorderio.app.model.Project
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.RenderSize
import com.dorderio.app.utilities.getSizeForRecycler
import com.dorderio.app.utilities.createBitmapDrawable
import com.dorderio.app.utilities.isPdfFreeFlavor
import com.dorderio.app.utilities.test.viewer
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.core.util.getJsonExtraFromBundle
import com.dorderio.core.util.putJsonExtra
import com.dorderio.core.util.setToastOnLongClick
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withPlaceholderAndBrokenImage
import com.dorderio.core.util.resizeToRecyclerItemDefault
import com.dorderio.invitations.R
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.RequestCreator
import app.recycler.decor.SpacingItemDecoration
import app.display.dimenPixelSize
import app.display.endInset
import app.display.getFragmentColor
import app.display.setOnApplyWindowInsets
import kotlinx.android.synthetic.main.fragment_viewer_overview.*
import app.model.Page
import com.dorderio.app.utilities.prepareRender
import app.core.isActive
import app.core.logInfo
import app.core.logVerbose
import app.core.nonNullArguments
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

class ViewerOverview : RecyclerListFragment2<Page>() {
    /**
     * Set from the "argProject" JSON in onCreate. Event handlers replace it only when the incoming
     * project equals the current one.
     */
    lateinit var project: Project
        private set

    override val screen = Screen.VIEWER_OVERVIEW
    private var currentPage = START_INDEX
    /**
     * A concurrent set of page ids whose on-the-fly JPEG arrived with activeSign false. URL loads
     * pass membership in this set as their activeSign, and a page in the set is never pinged after
     * a failed load.
     */
    private val pendingPageIds = Collections.newSetFromMap(ConcurrentHashMap<Long, Boolean>())

    override fun createDefaultViewHolder(view: View, viewType: Int) = ViewHolder(view)

    override val pagerDisabled get() = false
    override fun isRecycleEnabled() = true

    override val isLoading get() = false
    override fun markLoaded() = Unit

    /**
     * Rebinding the current page posts nothing, because selectPage returns early when the index
     * equals currentPage.
     */
    override fun bindItemView(view: View, position: Int) {
        selectPage(position)
    }

    override fun getLayoutRes(i: Int) = R.layout.item_page_viewer

    override val defaultScrollPosition get() = toAdapterPosition(currentPage)

    override val itemsCopy: List<Page> get() = project.pages

    override val layoutRes get() = R.layout.fragment_viewer_overview

    override fun setCachedItems(listOfResults: Collection<Page>?) = listOfResults.let {
        setItems(it)
        selectPage(currentPage)
    }

    /**
     * Only the selected page counts as visible.
     */
    override fun isPositionVisible(position: Int) = position == currentPage

    override fun clearViewHolders() {
        super.clearViewHolders()
        // In portrait the list is forced horizontal. In landscape the layout manager keeps its own
        // orientation.
        if (!isLandscape) (layoutManagerSafe as LinearLayoutManager).orientation = RecyclerView.HORIZONTAL
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = nonNullArguments()
        project = args.getJsonExtraFromBundle("argProject", object : TypeToken<Project>() {}) ?: Project()
        // A saved "index" wins over the argument "index", which defaults to 0. On first creation
        // with args index 3, currentPage is 3.
        currentPage = if (savedInstanceState != null && savedInstanceState.containsKey("index")) savedInstanceState.getInt("index")
        else args.getInt("index", 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("index", currentPage)
    }

    override fun setViewMargin(view: View, position: Int) {
        selectPage(position)
    }

    inner class ViewHolder(view: View) : BaseItemHolder(view, true) {
        val marginParams = view.layoutParams as ViewGroup.MarginLayoutParams
        val imageView: ImageView = view.findViewById(R.id.ivPage)

        /**
         * Page numbers passed on are 1-based, so position 0 is page 1.
         */
        override fun onItemBound(position: Int, item: Page) = project.cancelPendingPings(position + 1, item)

        override fun bindItem(position: Int, item: Page) {

            whenLaidOut(position) {
                // In landscape only the left and right margins are subtracted. In portrait only
                // the top and bottom margins are, and the other padding is 0.
                val horizontalPadding = if (isLandscape) marginParams.leftMargin + marginParams.rightMargin else 0
                val verticalPadding = if (!isLandscape) marginParams.topMargin + marginParams.bottomMargin else 0

                val size = this@ViewerOverview.getSizeForRecycler(Size(item.width, item.height), horizontalPadding = horizontalPadding, verticalPadding = verticalPadding)

                // A positive computed size is used as is. Otherwise width falls back to
                // MATCH_PARENT in landscape and WRAP_CONTENT in portrait, and height does the
                // reverse. For example, a zero-width page in portrait gets WRAP_CONTENT.
                imageView.layoutParams.width = if (size.width > 0) size.width.toInt() else if (isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                imageView.layoutParams.height = if (size.height > 0) size.height.toInt() else if (!isLandscape) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
                imageView.requestLayout()

                // Shared by both load paths. Projects created without opening skip storing in the
                // network and memory caches. With a positive size, the image is resized to exactly
                // that size with centerInside, and its placeholder is a bitmap of the same size in
                // the loading colour. Otherwise the recycler's default item size is used.
                val modification: (Recycler<Page>, RequestCreator, Boolean) -> Unit = { recycler, rc, activeSign ->
                    if (project.isCreatedWithoutOpening)
                        rc.networkPolicy(NetworkPolicy.NO_STORE).memoryPolicy(MemoryPolicy.NO_STORE)

                    if (size.width > 0 && size.height > 0)
                        rc.resizeTo(size.width, size.height).centerInside().withPlaceholderAndBrokenImage(
                            createBitmapDrawable(recycler.activity2, size, this@ViewerOverview.getFragmentColor(R.color.image_loading_background)),
                            activeSign
                        )
                    else
                        rc.resizeToRecyclerItemDefault(recycler, horizontalPadding = horizontalPadding, verticalPadding = verticalPadding)
                }

                // Raw PDFs render a small page through prepareRender. The callback applies the
                // settings only while the fragment is still active.
                if (project.isRawPdf) {
                    (recycler as? ViewerOverview)?.let { overview ->
                        overview.activity?.prepareRender(overview.project, position, imageView, size = RenderSize.SMALL, activeWhilePreparing = true) { rc, activeSign ->
                            (recycler as? ViewerOverview)?.let {
                                if (it.isActive)
                                    modification(it, rc, activeSign)
                            }
                        }
                    }
                } else {
                    // The URL uses the "/344/" size path. On failure the page is pinged only if
                    // the load was not active, the holder is still bound to the same position, and
                    // the page is not pending.
                    loadImageUrl(
                        item.adjustSizePath("/344/"),
                        imageView,
                        caller = this,
                        modification = {
                            modification(this, it, (this as ViewerOverview).pendingPageIds.contains(item.id))
                        },
                        fields = { _, activeSign ->
                            logVerbose("onPageLoadFailed: ${item.thumbnailUrl}")

                            val adapter = recycler as? ViewerOverview
                            if (adapter != null && !activeSign && boundPosition == position && !adapter.pendingPageIds.contains(item.id))
                                adapter.activity?.let { adapter.project.pingAndNotifyForPage(it, position + 1, item) }
                        }
                    )
                }
            }
        }
    }

    /**
     * Ignores the current index and indices outside items. With 5 items, selectPage(5) does
     * nothing. The hashCode in the event lets this fragment skip its own broadcast.
     */
    fun selectPage(i: Int) {
        if (i != currentPage && i in items.indices) {
            logInfo("Viewer onPageSelect: $i")
            currentPage = i
            scrollTo(i)

            requestLayoutIfLaidOut()

            Event("cmdPageSelected", number = i, data = hashCode()).post(0L)
        }
    }

    companion object {
        const val START_INDEX = 0
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        // The number is this fragment's hashCode, and gotOpenedPdf accepts a reply only when the
        // event carries that same hash.
        if (project.isRawPdf && isPdfFreeFlavor)
            Event("cmdRequestOpenedPdf", number = hashCode(), project = project).post(0L)

        super.onCreateView(savedInstanceState)

        if (isScrollListenerNeeded)
            setupScrollListener()

        // Stores the list and both buttons in the viewer INSTANCE holders.
        viewer.pageList.INSTANCE.set(rv)
        viewer.button.close.INSTANCE.set(bClose)
        viewer.button.settings.INSTANCE.set(bSettings)

        // Pending marks from an earlier view are dropped, so loads start without them.
        pendingPageIds.clear()

        // Landscape width is the overview size plus the end inset. Portrait height is the overview
        // size plus the top inset, so 100px with a 24px inset gives 124. The padding takes the end
        // and top insets.
        rv.setOnApplyWindowInsets { insets ->
            layoutParams.let { lp ->
                lp.width =
                    if (isLandscape) R.dimen.viewer_overview_size.dimenPixelSize + insets.endInset
                    else 0

                layoutParams.height =
                    if (isLandscape) 0
                    else R.dimen.viewer_overview_size.dimenPixelSize + insets.systemWindowInsetTop

                setPaddingRelative(insets.endInset, insets.systemWindowInsetTop, 0, paddingBottom)
            }
        }

        // The original margin is read once, outside the listener. Each inset dispatch then sets
        // inset plus original instead of adding up.
        val topMargin = (bClose.layoutParams as ViewGroup.MarginLayoutParams).topMargin

        bClose.setOnApplyWindowInsets { insets ->
            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = insets.systemWindowInsetTop + topMargin

            requestLayout()
        }

        bClose.setToastOnLongClick(R.string.fullscreen)
        bClose.setOnClickListener { activity?.onBackPressed() }

        // The settings button appears only for raw PDFs in the free flavor.
        if (project.isRawPdf && isPdfFreeFlavor) {
            bSettings.show()
            bSettings.setToastOnLongClick(R.string.settings)
            bSettings.setOnClickListener { activity?.let { SettingsPdf.showPdfSettings(it) } }
        }

        rv.addItemDecoration(SpacingItemDecoration(this, 64))
    }

    /**
     * Ignores events whose data equals this fragment's hashCode, meaning the event was posted by
     * this fragment.
     */
    private fun selectPage(index: Number, data: Any?) {
        if (data != hashCode()) selectPage(index.toInt())
    }

    /**
     * Scrolls to the given page but does not set currentPage itself.
     */
    private fun updateProjectPage(project: Project?, pageNumber: Number) {
        if (project == this.project) {
            this.project = project!!
            scrollTo(pageNumber.toInt())
        }
    }

    /**
     * Takes the project only when it is equal and the hash matches this fragment.
     */
    private fun gotOpenedPdf(newProject: Project?, hash: Any?) {
        if (newProject == project && hash == hashCode())
            this.project = newProject!!
    }

    /**
     * Matches the project by encodedId and the page by id. An activeSign of exactly false marks
     * the page pending, and the item is refreshed either way.
     */
    private fun onTheFlyJpegIsNowThere(pageId: Long?, activeSign: Any?, projectKey: String?) {
        if (projectKey == project.encodedId) {
            items.find { it.id == pageId }?.let {
                if (activeSign == false)
                    pendingPageIds.add(it.id)

                refreshItem(it)
            }
        }
    }

    /**
     * The project is also written back into arguments, so a recreated fragment reloads it in
     * onCreate. The list is refreshed fully unless partialUpdate is exactly true, so null triggers
     * a refresh.
     */
    private fun updateProject(newProject: Project?, partialUpdate: Any?) {
        if (newProject == project) {
            this.project = newProject!!
            arguments?.putJsonExtra("argProject", this.project)
            if (partialUpdate != true)
                refresh()
        }
    }

    /**
     * Each command reads different Event fields. For the JPEG event, delay is the page id, flag is
     * activeSign and string is the project key.
     */
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdGotOpenedPdf" -> gotOpenedPdf(event.project, event.number)
            "cmdOnTheFlyJpegIsNowThere" -> onTheFlyJpegIsNowThere(event.delay, event.flag, event.string)
            "cmdUpdateProject" -> updateProject(event.project, event.data)
            "cmdUpdateProjectPage" -> updateProjectPage(event.project, event.number)
            "cmdPageSelected" -> selectPage(event.number, event.data)
        }
    }
}
