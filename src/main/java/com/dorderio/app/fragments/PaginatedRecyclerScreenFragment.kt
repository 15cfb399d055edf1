/*
 * Adds next-page loading to a full-screen recycler list where pagination can be switched off.
 * isPaginationAllowed is false for an online photo picker while isNotLoggedIn is false; by default
 * no scroll listener or page check then runs, isLoading reports false, the empty state is enabled
 * and the empty view becomes a sign-in prompt. Otherwise scroll events, inserted items and
 * configuration changes run checkForNewPage, which sets loadingNextPage and calls refreshData;
 * setLoading then shows a progress footer at items.size until the page is inserted. The scroll
 * listener measures fling speed so insertItems can resume the fling at half speed.
 */
package com.dorderio.app.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.fragments.create.OnlinePhotoPicker
import com.dorderio.app.fragments.library.BrandKitColors
import com.dorderio.app.model.canLoadMore
import com.dorderio.app.model.getRecyclerPagination
import com.dorderio.app.utilities.isNotLoggedIn
import com.dorderio.core.base.recycler.RecyclerViewHolder
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.fragment.RecyclerListFragment2
import com.dorderio.invitations.R
import kotlin.math.roundToInt
import app.core.isAlive

/**
 * Recycler screen that requests the next page once the list is scrolled towards its end.
 */
abstract class PaginatedRecyclerScreenFragment<T> : RecyclerListFragment2<T>() {

    companion object {
        fun <T> checkForNewPage(f: PaginatedRecyclerScreenFragment<T>) {
            // Besides the pending-request guard this needs isPaginationEnabled and approval from
            // canLoadMore, which receives whether this is BrandKitColors and a threshold of
            // spanCount * 3, for example 6 when spanCount is 2.
            if (f.isPaginationEnabled && !f.loadingNextPage && canLoadMore(f, f is BrandKitColors, f.spanCount * 3) { f.hasMorePages })
                f.apply {
                    loadingNextPage = true

                    refreshData()
                    // Subclasses react through onNewPageRequested; by default it reports
                    // onLoadingStateChanged(false).
                    onNewPageRequested()
                }
        }
    }

    /**
     * Start of the current velocity sample, set when a drag begins and advanced on each settling
     * sample.
     */
    private var lastScrollTime = 0L
    /**
     * Last measured fling speed in pixels per second, used by insertItems to resume scrolling.
     */
    private var flingVelocityX: Double = 0.0
    private var flingVelocityY: Double = 0.0
    /**
     * Set while a page request is pending; it routes setLoading into footer handling and counts
     * the footer in headerCount.
     */
    private var loadingNextPage = false
    /**
     * Whether the progress footer row is currently added after the items.
     */
    private var footerShown = false

    open val isPaginationEnabled: Boolean
        get() = isPaginationAllowed

    open val hasMorePages: Boolean
        get() = getRecyclerPagination().isMorePages

    open val isOnlinePhotoPicker: Boolean
        get() = this is OnlinePhotoPicker

    /**
     * False only for an online photo picker while isNotLoggedIn is false; subclasses overriding
     * isPaginationEnabled may diverge from it.
     */
    val isPaginationAllowed: Boolean
        get() = !isOnlinePhotoPicker || isNotLoggedIn

    /**
     * The empty state is enabled only when pagination is not allowed.
     */
    override val isEmptyStateEnabled get() = !isPaginationAllowed

    /**
     * The footer row is counted only while pagination is enabled and a page request is pending.
     */
    override val headerCount: Int
        get() = if (isPaginationEnabled && loadingNextPage) 1 else 0

    /**
     * Never reports loading when pagination is not allowed.
     */
    override val isLoading: Boolean
        get() = super.isLoading && isPaginationAllowed

    override val isSignInFlowStarted get() = canRefresh() && !loadingNextPage

    override fun createDefaultViewHolder(view: View, viewType: Int): RecyclerViewHolder<T> {
        // Only the pagination footer (Recycler.FOOTER_VIEW) is handled here
        if (viewType != -1)
            // Other view types go to createViewHolder, whose result is cast to
            // RecyclerViewHolder<T>.
            return createViewHolder(view, viewType) as RecyclerViewHolder<T>
        return FooterViewHolder(view)
    }

    /** Requests the next page of items. */
    open fun refreshData() = fetchItems(false)

    open fun onNewPageRequested() {
        onLoadingStateChanged()
    }

    open fun onLoadingStateChanged(isLoading: Boolean = false) {
        // Do nothing by default
    }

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

    /**
     * Shows one fetched page: a refresh replaces the items, a further page is appended without the
     * items [filter] matches (those already shown).
     */
    fun addItemsToModel(filter: (T) -> Boolean, items: List<T>, refresh: Boolean) {
        if (refresh) setCachedItems(items) else addItems(items.filterNot(filter))
        // Loading is cleared after either branch.
        clearLoading()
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

    override fun refresh() {
        // Fetches through refreshData, then marks the list loaded in the same call.
        refreshData()
        markLoaded()
    }

    override fun getLayoutRes(type: Int): Int {
        // Only the pagination footer (Recycler.FOOTER_VIEW) is handled here
        if (type != -1)
            throw IllegalStateException("Must implement getItemLayoutId and only call super for viewType = Recycler.FOOTER_VIEW")
        return R.layout.progress_pagination
    }

    override fun markLoaded() {
        // When pagination is not allowed, loading is cleared instead of being reported to
        // subclasses.
        if (isPaginationAllowed)
            onLoadingStateChanged(true)
        else
            clearLoading()
    }

    override fun setLoading(loading: Boolean) {
        if (loadingNextPage) {
            if (!loading)
                loadingNextPage = false

            emptyView?.visibility = if (!loading && isEmptyStateEnabled && isEmpty) View.VISIBLE else View.GONE

            if (loading && !footerShown && isAlive) {
                recyclerView.post {
                    // Rechecked when the posted block runs, because the page may have arrived or
                    // the view gone in between; without it a footer could be added after loading
                    // ended.
                    if (loadingNextPage && !footerShown && isAlive) {
                        footerShown = true
                        notifyItemAddedAt(items.size)
                    }
                }
            } else if (!loading && footerShown) {
                // Assigns false, since loading is false here, then removes the footer row at
                // items.size.
                footerShown = loading
                notifyItemRemoved(items.size)
            }
        } else
            super.setLoading(loading)
    }

    override fun onViewCreated(savedInstanceState: Bundle?) {
        super.onViewCreated(savedInstanceState)

        // With pagination disabled there is no fling tracking and no scroll-driven page check.
        if (isPaginationEnabled)
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        // A drag starts a new timing window; speed is zeroed only on axes that can
                        // still scroll forward.
                        lastScrollTime = System.currentTimeMillis()

                        if (recyclerView.canScrollHorizontally(1))
                            flingVelocityX = 0.0
                        if (recyclerView.canScrollVertically(1))
                            flingVelocityY = 0.0
                    }
                }

                override fun onScrolled(recyclerView: RecyclerView, dX: Int, dY: Int) {
                    if (dY > 0) {
                        // Speed is distance over seconds since the last sample: dY 120 after 0.04
                        // s gives 3000 px/s.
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

        // In this state pagination is not allowed, so the empty view becomes a sign-in prompt that
        // starts sign-in with REQUEST_CODE_SIGN_IN.
        if (isOnlinePhotoPicker && !isNotLoggedIn) {
            (emptyView as? TextView)?.setText(R.string.sign_in)
            emptyView?.setOnClickListener { RequestProAccess.signIn(this, REQUEST_CODE_SIGN_IN) }
        }
    }

    /**
     * Holder for the footer row, returned by createDefaultViewHolder for the footer view type.
     */
    inner class FooterViewHolder(view: View) : AbstractItemHolder(view)
}
