/*
 * Adds next-page loading to a recycler list shown in a dialog. Scroll events and item updates call
 * scheduleCheckForNewPage, which runs checkForNewPage at once or after runAfterDelay; a check that
 * passes sets loadingNextPage and calls refreshData. While loadingNextPage is set, setLoading
 * shows or removes a progress footer at position items.size instead of the base loading state. The
 * scroll listener records downward fling speed so insertItems can resume the fling at half speed
 * when the requested page is inserted.
 */
package com.dorderio.app.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.canLoadMore
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.RecyclerListFragment
import com.dorderio.invitations.R
import kotlin.math.roundToInt
import app.core.isAlive

/**
 * Recycler dialog that requests the next page once the list is scrolled towards its end.
 */
abstract class PaginatedRecyclerDialogFragment<T> : RecyclerListFragment<T>() {

    companion object {
        /**
         * Requests a page only when none is pending and canLoadMore, given a threshold of 3 and
         * the pagination's isMorePages, allows it. The flag is set before refreshData, so every
         * later check returns early until setLoading(false) clears it.
         */
        fun <T> checkForNewPage(f: PaginatedRecyclerDialogFragment<T>) {
            if (!f.loadingNextPage && canLoadMore(f, false, 3) { f.getRecyclerPagination().isMorePages })
                f.apply {
                    loadingNextPage = true

                    refreshData()
                    // Reports false to subclasses here, while markLoaded reports true.
                    onLoadingStateChanged(false)
                }
        }
    }

    /**
     * Start of the current velocity sample: set when a drag begins and moved forward on each
     * settling scroll sample.
     */
    private var lastScrollTime = 0L
    /**
     * Last measured fling speed in pixels per second, kept so insertItems can resume scrolling.
     */
    private var flingVelocityX: Double = 0.0
    private var flingVelocityY: Double = 0.0
    /**
     * Set while a page request is pending; it switches setLoading to footer handling.
     */
    private var loadingNextPage = false
    /**
     * Whether the progress footer row is currently added after the items.
     */
    private var footerShown = false

    /**
     * Always one, whether or not a page is loading.
     */
    override val headerCount: Int
        get() = 1

    override val isSignInFlowStarted get() = canRefresh() && !loadingNextPage

    override fun createDefaultViewHolder(v: View, viewType: Int): RecyclerViewHolder<T> {
        // Only the pagination footer (Recycler.FOOTER_VIEW) is handled here
        if (viewType != -1)
            throw IllegalStateException("Must implement createViewHolder and only call super for viewType = Recycler.FOOTER_VIEW")
        return FooterViewHolder(v)
    }

    /** Requests the next page of items. */
    open fun refreshData() = fetchItems(false)

    open fun onLoadingStateChanged(isLoading: Boolean) {
        // Do nothing by default
    }

    /**
     * With isScroll true the check is deferred through runAfterDelay; scroll and configuration
     * events pass false to run it immediately.
     */
    fun scheduleCheckForNewPage(isScroll: Boolean = true) {
        if (isScroll)
            runAfterDelay {
                checkForNewPage(this)
            }
        else
            checkForNewPage(this)
    }

    override fun setCachedItems(collection: Collection<T>) {
        setItems(collection)
        scheduleCheckForNewPage()
    }

    override fun insertItems(index: Int, items: Collection<T>) {
        // Captured before clearLoading, so the fling below depends on whether this insert answers
        // a page request.
        val isLoadingNextPage = loadingNextPage

        if (isLoadingNextPage)
            clearLoading()

        super.insertItems(index, items)
        // Checks again, so a page that still leaves the list near its end triggers the next
        // request.
        scheduleCheckForNewPage()

        // Keep the fling going at half speed after the next page arrived
        val vX = flingVelocityX / 2.0
        // Example: a stored vertical speed of 3000 px/s becomes 1500, is stored and passed to
        // fling as 1500; each further page halves it again.
        val vY = flingVelocityY / 2.0

        if (isLoadingNextPage && (vX > 0.0 || vY > 0.0)) {
            flingVelocityX = vX
            flingVelocityY = vY

            if (isAlive)
                recyclerView.fling(vX.roundToInt(), vY.roundToInt())
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The layout can change with the configuration, so the check runs at once without the
        // delay.
        scheduleCheckForNewPage(false)
    }

    override fun getLayoutRes(type: Int): Int {
        // Only the pagination footer (Recycler.FOOTER_VIEW) is handled here
        if (type != -1)
            throw IllegalStateException("Must implement getItemLayoutId and only call super for viewType = Recycler.FOOTER_VIEW")
        return R.layout.progress_pagination
    }

    override fun initContent(savedInstanceState: Bundle?) {
        super.initContent(savedInstanceState)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // A drag starts a new timing window. Speed is zeroed only on axes that can
                    // still scroll forward, so a stored speed survives while the list waits at its
                    // end for the next page.
                    lastScrollTime = System.currentTimeMillis()

                    if (recyclerView.canScrollHorizontally(1))
                        flingVelocityX = 0.0
                    if (recyclerView.canScrollVertically(1))
                        flingVelocityY = 0.0
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dX: Int, dY: Int) {
                if (dY > 0) {
                    // While settling, speed is distance divided by seconds since the last sample:
                    // dY 120 after 0.04 s gives 3000 px/s. Each sample restarts the window.
                    if (recyclerView.scrollState == RecyclerView.SCROLL_STATE_SETTLING && lastScrollTime > 0L) {
                        val now = System.currentTimeMillis()
                        val t = (now - lastScrollTime).toDouble() / 1000.0
                        lastScrollTime = now
                        flingVelocityX = dX / t
                        flingVelocityY = dY / t
                    }

                    scheduleCheckForNewPage(false)
                } else if (dY < 0) {
                    // Scrolling back up drops the stored speed so no fling is resumed.
                    flingVelocityX = 0.0
                    flingVelocityY = 0.0
                }
            }
        })
    }

    override fun markLoaded() {
        onLoadingStateChanged(true)
    }

    override fun setLoading(loading: Boolean) {
        if (loadingNextPage) {
            if (!loading)
                loadingNextPage = false

            // The empty view shows only after loading ends, with the empty state enabled and no
            // items.
            emptyView?.visibility = if (!loading && isEmptyStateEnabled && isEmpty) View.VISIBLE else View.GONE

            if (loading && !footerShown && isAlive) {
                // The footer is added through post, at index items.size just past the last item.
                recyclerView.post {
                    footerShown = true
                    notifyItemAddedAt(items.size)
                }
            } else if (!loading && footerShown) {
                // Assigns false, since loading is false on this branch, then removes the footer
                // row at items.size.
                footerShown = loading
                notifyItemRemoved(items.size)
            }
        } else
            super.setLoading(loading)
    }

    /**
     * Holder for the footer row, returned by createDefaultViewHolder for the footer view type.
     */
    inner class FooterViewHolder(v: View) : PlaceholderViewHolder(v)
}
