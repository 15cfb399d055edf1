/*
 * Defines the contract for a RecyclerView-backed list, with default behaviour for building its
 * layout manager and adapter, editing its items and notifying the adapter, choosing between a
 * fresh load and cached items, syncing toolbar and tab elevation with scrolling, and loading
 * images through Picasso. Implementers supply the views, the items and state flags such as
 * isLoading, hasPendingRefresh and scrollPosition. The defaults read and write these flags and
 * check the fragment before touching views: no fragment counts as alive and attached. The usual
 * order is onViewCreated to wire the list, then onResume to pick a refresh or the cached items.
 * Item edits then go through addOrRemoveItem or insertItems, which convert data positions to
 * adapter positions. Cache times are stored in Config.prefsStore under defaultCacheKey, and
 * isCacheExpired compares them with a timeout to decide between refresh2 and setItems.
 */
package com.dorderio.core.base.recycler

import android.annotation.SuppressLint
import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.InflateException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.Dimension
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dorderio.invitations.R
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Config
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.base.scheduleUiRefresh
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.getPicasso
import com.dorderio.core.util.intoWithCallback
import com.dorderio.core.util.intoWithViewCallback
import com.dorderio.core.util.loadFile
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.loadResource
import com.dorderio.core.util.onGlobalLayout
import com.dorderio.core.util.onLaidOut
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import app.core.isAlive
import app.core.isAttached
import app.core.logThrowable
import app.display.dpAsPx
import app.display.getAttributeColor
import app.display.getBackgroundColor
import app.display.getColor
import app.display.getDimenPixelSize
import app.display.getThemeColor
import app.display.getThemeColorOverride
import app.display.getToolbarElevation
import org.jetbrains.anko.uiThread
import app.recycler.decor.RecyclerDecoration
import app.recycler.decor.RecyclerItemDecoration
import app.recycler.decor.RecyclerListener
import app.recycler.decor.RecyclerSmoothScroller
import app.recycler.decor.RecyclerSpanSizeLookup
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

interface Recycler<T> : SwipeRefreshLayout.OnRefreshListener {

    /**
     * Holds shared constants and the guard used to run list operations that may throw during
     * layout or inflation.
     */
    companion object SafeExecutor {
        /** The view type of the pagination footer. */
        const val FOOTER_VIEW = -1

        /**
         * One hour in milliseconds (3,600,000). isCacheExpired falls back to it when the
         * preference store has no saved timeout for the key.
         */
        val defaultCacheTimeout = TimeUnit.HOURS.toMillis(1)

        /** [defaultCacheTimeout] as a constant. */
        const val DEFAULT_CACHE_TIMEOUT: Long = 3_600_000L

        /** Runs [block], swallowing the known harmless RecyclerView and inflation failures after logging them */
        fun runSafely(block: () -> Unit) {
            // The catch blocks are tried in order, so the narrow types are matched before the
            // final Throwable branch, which logs and rethrows anything else.
            try {
                block()
            } catch (e: IndexOutOfBoundsException) {
                // Every failure is logged before the code decides to keep or rethrow it.
                logThrowable(5, e)

                // The match ignores case and needs a non-null message: "Inconsistency detected" or
                // "Invalid item position 5" are kept, while a message without those words, or no
                // message at all, is rethrown.
                if (e.message?.contains("inconsistency", true) == true || (e.message?.contains("invalid", true) == true && e.message?.contains("position", true) == true))
                    return
                else
                    throw e
            } catch (e: IllegalStateException) {
                // IllegalStateException is always kept after logging, whatever its message.
                logThrowable(5, e)
            } catch (e: IllegalArgumentException) {
                // IllegalArgumentException is also always kept after logging.
                logThrowable(5, e)
            } catch (e: InflateException) {
                logThrowable(5, e)

                // An inflation failure is kept only when its message mentions WebView or
                // <unknown>. Otherwise it is rethrown.
                if (e.message?.contains("WebView", true) == true || e.message?.contains("<unknown>", true) == true)
                    return
                else
                    throw e
            } catch (e: NullPointerException) {
                logThrowable(5, e)

                // A NullPointerException is kept only when its message mentions LayoutInflater. A
                // null message rethrows.
                if (e.message?.contains("LayoutInflater", true) == true)
                    return
                else
                    throw e
            } catch (t: Throwable) {
                // Any other failure is still logged before it is rethrown.
                logThrowable(5, t)
                throw t
            }
        }
    }

    /**
     * Builds a fresh adapter. onViewCreated calls it when the list has none, and
     * restoreLayout(true) calls it to replace the current one.
     */
    fun createAdapter(): RecyclerView.Adapter<RecyclerViewHolder<T>>

    /**
     * Reads the adapter only when there is no fragment or the fragment is attached, and yields
     * null otherwise. Every notify* method goes through this, so a detached fragment turns them
     * into no-ops.
     */
    val adapter3: RecyclerView.Adapter<*>?
        get() = if (fragment?.isAttached() != false) recyclerView.adapter else null

    /**
     * Follows the same attached check as adapter3. While the fragment is detached the call is
     * dropped and the old adapter stays.
     */
    fun setAdapter2(adapter: RecyclerView.Adapter<*>?) {
        if (fragment?.isAttached() != false)
            recyclerView.adapter = adapter
    }

    /**
     * Returns null while a fragment is present but detached, so the visible-position getters fall
     * through to -1.
     */
    val layoutManager2: RecyclerView.LayoutManager?
        get() = if (fragment?.isAttached() != false) recyclerView.layoutManager else null

    /**
     * Like setAdapter2, this drops the new manager while the fragment is detached.
     */
    fun setLayoutManager2(manager: RecyclerView.LayoutManager?) {
        if (fragment?.isAttached() != false)
            recyclerView.layoutManager = manager
    }

    /**
     * Alias of layoutManager2, with the same attached check.
     */
    val layoutManager: RecyclerView.LayoutManager?
        get() = layoutManager2

    /** The position the list is scrolled to now (0 at the top). */
    val savedScrollPosition: Int
        get() = currentPosition

    /** The span count, at least 1. */
    val spanCountOrDefault: Int
        get() = spanCount.coerceAtLeast(1)

    /** Loads the items again: refreshes now when the screen is alive, else on its return. */
    fun reload(reason: Any? = null) = reloadOrRefresh()

    /**
     * Does the same as reload. The reason argument is not used by either method.
     */
    fun reloadItems(reason: Any? = null) = reloadOrRefresh()

    /**
     * Creates the holder for a row of viewType.
     */
    fun createViewHolder(view: View, viewType: Int): RecyclerViewHolder<T>

    @LayoutRes
    fun getLayoutRes(position: Int): Int

    /**
     * Creates a holder for a view type the implementation does not handle itself.
     */
    fun createDefaultViewHolder(view: View, viewType: Int): RecyclerViewHolder<T>

    fun getItemViewType(position: Int): Int

    /**
     * The live item list. setItems locks on this list while replacing its content.
     */
    val items: MutableList<T>

    /**
     * A snapshot of the items. It is the default argument of setItems and the value read in the
     * background reload.
     */
    val itemsCopy: List<T>

    /**
     * The default argument is itemsCopy while caching is enabled and null otherwise, so setItems()
     * with caching disabled always takes the background branch.
     */
    fun setItems(newItems: Collection<T>? = if (!isCacheDisabled) itemsCopy else null) {
        // Replaces the content under a lock on items. Afterwards it applies a pending
        // scrollPosition once and resets it to -1, the value that means nothing is pending.
        if (newItems != null) {
            synchronized(items) {
                setAwaitingItems(false)
                items.clear()
                items.addAll(newItems)
                notifyDataChanged()
                // The scroll is skipped while the fragment is not alive, and the position is then
                // left pending for a later call.
                if (scrollPosition > -1 && fragment?.isAlive() != false) {
                    scrollToPositionWithOffset2(scrollPosition, 16.dpAsPx)
                    setScrollPosition(-1)
                }
            }
        } else {
            // Marks the list as awaiting items and shows the refresh indicator before the
            // background read starts.
            setAwaitingItems(true)
            setLoading2(true)
            // The cache is read in the background and applied on the UI thread
            doAsyncLogged {
                // When no copy comes back, nothing else runs, so the awaiting and loading flags
                // set above stay set.
                val cache = weakRef.get()?.itemsCopy
                if (cache != null)
                    uiThread {
                        // The UI block calls setItems with a non-null collection, so it cannot
                        // loop back into the background branch.
                        it.setItems(cache)
                        it.refreshView()
                    }
            }
        }
    }

    /**
     * Hook called per item view. The default only stretches the view across the list's horizontal
     * padding.
     */
    fun setupItemMargins(v: View) {
        v.fixOutOfBoundsViewMargin()
    }

    /**
     * Works only when the view has margin layout params and the manager is a LinearLayoutManager
     * (GridLayoutManager included) or a StaggeredGridLayoutManager. Otherwise the margins stay as
     * they are.
     */
    fun View.fixOutOfBoundsViewMargin() {
        // Reads the staggered manager only when isStaggered is true. Otherwise the orientation
        // comes from a linear manager, which also covers GridLayoutManager as its subclass.
        val staggeredManager = if (isStaggered) layoutManager2 as? StaggeredGridLayoutManager else null
        val orientation = staggeredManager?.orientation ?: (layoutManager2 as? LinearLayoutManager)?.orientation

        if (orientation == RecyclerView.VERTICAL) {
            (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                // Negative margins equal to the list padding let a vertical row span the full
                // width. For example, paddingLeft 16px gives leftMargin -16px.
                it.leftMargin = -recyclerView.paddingLeft
                it.rightMargin = -recyclerView.paddingRight
            }
        }

        // In a staggered list, every view given this treatment spans all columns.
        if (staggeredManager != null)
            setFullSpan(true)
    }

    /**
     * The key identifying the item at position.
     */
    fun getItemKey(position: Int): String

    /** The data position of the item at adapter [position] (headers aside). */
    fun getSpanIndexOf(position: Int): Int = toDataPosition(position)

    /**
     * Reports whether the row at position should be shown.
     */
    fun isPositionVisible(position: Int): Boolean

    /**
     * Reports whether the row at position is enabled.
     */
    fun isItemEnabled(position: Int): Boolean

    /**
     * Non-null only while setupLayoutManager uses a GridLayoutManager. The linear and staggered
     * branches set it to null.
     */
    val spanSizeLookup: GridLayoutManager.SpanSizeLookup?

    fun setSpanSizeLookup(lookup: GridLayoutManager.SpanSizeLookup?)

    /**
     * The hosting ToolbarActivity. The scroll listener uses it for the app bar state.
     */
    val toolbarActivity2: ToolbarActivity?

    fun setScroller(scroller: RecyclerView.SmoothScroller?)

    /**
     * The smooth scroller that setupLayoutManager installs on each call.
     */
    val smoothScroller: RecyclerView.SmoothScroller?

    val isStaggered: Boolean

    /**
     * The listener that setupScrollListener creates once and detachScrollListener can release.
     */
    val scrollListener: RecyclerView.OnScrollListener?

    fun setScrollListener(listener: RecyclerView.OnScrollListener?)

    /**
     * When false, setupScrollListener does nothing at all.
     */
    val isScrollListenerNeeded: Boolean

    /**
     * Waits for the next global layout and then rebuilds the layout manager and adapter, so the
     * span count is taken again from the new configuration.
     */
    fun onConfigurationChangedDefault(newConfig: Configuration?) {
        if (fragment?.isAlive() != false)
            recyclerView.onGlobalLayout(fragment) {
                restoreLayout(true)
            }
    }

    /**
     * The activity hosting the list, possibly null.
     */
    val activity2: Activity?

    /** The activity hosting the list. */
    val hostActivity: ToolbarActivity?
        get() = toolbarActivity2

    /**
     * Tag used to label this list in logs.
     */
    val logTag: String

    /**
     * The hosting fragment. When it is null, the alive and attached checks in this interface all
     * pass.
     */
    val fragment: Fragment?

    fun releaseResources() {
        // All steps share one try block, so a failure in an early step skips the later ones. The
        // last step cancels Picasso requests tagged with the list's hash code, the default tag
        // used by every loadImage method.
        try {
            setAdapter2(null)
            setLayoutManager2(null)
            emptyView?.setOnClickListener(null)
            swipeRefreshLayout?.setOnRefreshListener(null)
            getPicasso().cancelTag(recyclerView.hashCode())
        } catch (e: Throwable) {
            logThrowable(6, e)
        }
    }

    /**
     * The list view itself. Most defaults reach it without a null check.
     */
    val recyclerView: RecyclerView

    /**
     * The pull-to-refresh container, if the screen has one.
     */
    val swipeRefreshLayout: SwipeRefreshLayout?

    val emptyView: View?

    val isRefreshDisabled: Boolean

    /**
     * Refreshing is allowed when it is not disabled and the layout is not refreshing, or the
     * layout is disabled. With no layout at all it is allowed.
     */
    fun canRefresh(): Boolean {
        return !isRefreshDisabled && (swipeRefreshLayout?.isRefreshing != true || swipeRefreshLayout?.isEnabled == false)
    }

    /**
     * The inflater used for item views.
     */
    val layoutInflater2: LayoutInflater

    /**
     * The set-up order matters: the layout manager is installed before the adapter, and the scroll
     * position is restored last, once both exist.
     */
    fun onViewCreated(savedInstanceState: Bundle?) {
        // Tapping the empty view starts a refresh.
        emptyView?.setOnClickListener { onRefresh() }

        swipeRefreshLayout?.let { layout ->
            layout.setOnRefreshListener(this)
            // Offsets the refresh spinner by the toolbar's progress offset so it appears below the
            // toolbar.
            layout.setProgressViewOffset(false, 0, ToolbarActivity.refreshProgressOffset)
            layout.setProgressBackgroundColorSchemeColor(getBackgroundColor(layout))
            // The first spinner colour is swapped for the theme override when it equals the theme
            // colour. If the override is null, the attribute colour is used as before.
            val firstColor = getAttributeColor(layout.context, R.attr.refresh1, getColor(layout, R.color.refresh1))
            layout.setColorSchemeColors(
                (if (firstColor == getThemeColor(layout.context)) getThemeColorOverride(layout.context) else null)
                    ?: getAttributeColor(layout.context, R.attr.refresh1, getColor(layout, R.color.refresh1)),
                getAttributeColor(layout.context, R.attr.refresh2, getColor(layout, R.color.refresh2)),
                getAttributeColor(layout.context, R.attr.refresh3, getColor(layout, R.color.refresh3)),
                getAttributeColor(layout.context, R.attr.refresh4, getColor(layout, R.color.refresh4))
            )
        }

        // Built before the adapter is set, so createAdapter and the decorations see the final
        // manager.
        setupLayoutManager()

        val listView = recyclerView
        // The list does not save its own state. The scroll position travels under the
        // "scroll_position" key through saveScrollPosition instead.
        listView.isSaveEnabled = false
        listView.itemAnimator = DefaultItemAnimator()
        listView.addOnScrollListener(decoration)
        // Adds the recycle listener only when isRecycleEnabled returns true.
        if (isRecycleEnabled())
            recyclerView.addRecyclerListener(RecyclerListener(this))
        // Keeps an adapter that is already present, for example after the view is recreated.
        if (listView.adapter == null)
            listView.adapter = createAdapter()
        listView.addItemDecoration(RecyclerItemDecoration(this))
        listView.setHasFixedSize(true)

        // Starts paging from page 0 with the default page size of 20.
        setPageSize(0)

        // With nothing pending, the default position is used, moved one row up when a header
        // exists. For example, a default of 3 with a header gives 2.
        if (scrollPosition < 0)
            setScrollPosition(defaultScrollPosition - if (hasHeader) 1 else 0)

        // A saved state overrides this. Without one, or without the key, the value above stays.
        setScrollPosition(savedInstanceState?.getInt("scroll_position", scrollPosition) ?: scrollPosition)

        // The list scrolls only when it has content. Otherwise setItems applies the position once
        // items arrive.
        if (scrollPosition > -1 && !isEmpty)
            scrollToPositionWithOffset2(scrollPosition, 16.dpAsPx)
    }

    /**
     * Captures the position before rebuilding, because swapping the manager loses it. The first
     * fully visible row is preferred, then the first partly visible one.
     */
    fun restoreLayout(recreateLayoutManager: Boolean = false) {
        var firstVisiblePosition = -1
        try {
            firstVisiblePosition = firstCompletelyVisiblePosition
            if (firstVisiblePosition < 0)
                firstVisiblePosition = this.firstVisiblePosition
        } catch (t: Throwable) {
            logThrowable(6, t)
        }

        try {
            // A failure here is logged, and the code still goes on to notify and scroll back.
            setupLayoutManager()
        } catch (t: Throwable) {
            logThrowable(6, t)
        }

        // Despite its name, the flag replaces the adapter. setupLayoutManager above always
        // replaces the layout manager.
        if (recreateLayoutManager)
            setAdapter2(createAdapter())

        notifyDataChanged()

        // Position 0 and the -1 fallback are not restored, since the list already starts at the
        // top.
        if (firstVisiblePosition > 0)
            scrollToPositionWithOffset2(firstVisiblePosition, getDimenPixelSize(R.dimen.recreate_layout_manager_scroll_offset))
    }

    /**
     * Loads the items anew. The defaults call it for expired caches and pending refreshes.
     */
    fun refresh2()

    /**
     * Clears the loading state and restores the default scroll position without an offset for a
     * header.
     */
    fun reset() {
        setLoading2(false)
        setScrollPosition(defaultScrollPosition)
        swipeRefreshLayout?.let {
            it.destroyDrawingCache()
            it.clearAnimation()
        }
    }

    /**
     * Adds item at index.
     */
    fun add(index: Int, item: T)

    /**
     * An empty collection changes nothing. The items go into the data list first and the adapter
     * is told afterwards.
     */
    fun insertItems(index: Int, newItems: Collection<T>) {
        if (newItems.isNotEmpty()) {
            val oldSize = items.size
            items.addAll(index, newItems)
            // A range insert is used only when the list already had rows (items, headers or
            // footers) and none of the new items is accepted. Every other case rebinds the whole
            // list.
            if (oldSize != 0 || footerCount != 0 || headerCount != 0) {
                if (newItems.none { isItemAccepted(it) }) {
                    // index is a data position, which notifyItemRangeAdded converts to an adapter
                    // position.
                    notifyItemRangeAdded(index, newItems.size)
                    ensureVisible(index)
                    return
                }
            }
            notifyDataChanged()
        }
    }

    /**
     * Appends at the end of the data list, with the same notification rules as insertItems.
     */
    fun addItems(newItems: Collection<T>) = insertItems(items.size, newItems)

    /**
     * An accepted item makes additions and removals rebind the whole list instead of the single
     * row.
     */
    fun isItemAccepted(item: T): Boolean

    /**
     * While the screen is not alive, the stored cache time is set to 0. isCacheExpired is then
     * true, so the next retryOrUpdate or updateViews refreshes.
     */
    fun reloadOrRefresh() {
        if (fragment?.isAlive() != false)
            refresh2()
        else
            putCacheTime(time = 0L)
    }

    /**
     * Creates the listener only once, registers it, and syncs the toolbar state at once by firing
     * a zero scroll.
     */
    fun setupScrollListener() {
        if (!isScrollListenerNeeded) return

        if (scrollListener == null && fragment?.isAlive() != false)
            setScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // True when the list can still scroll up, meaning it is not at the top.
                    val scrolled = recyclerView.canScrollVertically(-1)

                    val isReady = toolbarActivity2?.isCurrentScreenReady == true
                    val hasLiftOnScrollEffect = toolbarActivity2?.isLiftOnScroll()

                    // If the screen is ready without lift-on-scroll, the app bar shows the
                    // scrolled state itself.
                    if (isReady && hasLiftOnScrollEffect == false)
                        toolbarActivity2?.setAppBarSelected(scrolled)

                    // In the other cases, including no activity at all, the screen's pager tabs
                    // carry the elevation, falling back to the parent's pager, and so does the
                    // shadow view.
                    if (!isReady || hasLiftOnScrollEffect == true) {
                        (fragment as? ScreenFragment)?.let { screen ->
                            if (screen.pager?.setTabElevation(scrolled) != true)
                                screen.parentScreen?.pager?.setTabElevation(scrolled)

                            (screen.shadowView ?: screen.parentScreen?.shadowView)?.elevation = if (scrolled) getToolbarElevation() else 0f
                        }
                    }
                }
            })

        if (fragment?.isAlive() != false) {
            val error = try {
                // The listener set just above or earlier is added each time this method runs.
                recyclerView.addOnScrollListener(scrollListener!!)
                // Fires once with no movement so the elevation matches the current scroll before
                // the user scrolls.
                scrollListener?.onScrolled(recyclerView, 0, 0)
                (fragment as? ScreenFragment)?.let { screen ->
                    val shadow = screen.shadowView ?: screen.parentScreen?.shadowView
                    // The shadow is shown only when it is the list's own shadow view.
                    if (shadow != null && shadow.id == R.id.vListShadow)
                        shadow.visibility = View.VISIBLE
                }
                null
            } catch (e: Throwable) {
                logThrowable(6, e)
                e
            }

            // Forgets a listener that failed to register, so the next call builds a new one.
            if (error != null)
                setScrollListener(null)
        }
    }

    /**
     * With release false, the app bar and tab elevation go back to the raised state and the
     * listener object is kept for reuse. With release true, the listener is also dropped.
     */
    fun detachScrollListener(release: Boolean) {
        if (!release) {
            toolbarActivity2?.restoreAppBar()
            (fragment as? ScreenFragment)?.let { screen ->
                if (screen.pager?.setTabElevation(true) != true)
                    screen.parentScreen?.pager?.setTabElevation(true)

                (screen.shadowView ?: screen.parentScreen?.shadowView)?.elevation = getToolbarElevation()
            }
        }

        try {
            val listView = recyclerView
            // Returns early when there is no listener, and then the release step below does not
            // run.
            val listener = scrollListener ?: return
            listView.removeOnScrollListener(listener)
        } catch (t: Throwable) {
            logThrowable(6, t)
        }

        if (release)
            setScrollListener(null)
    }

    /**
     * Replays a zero scroll so the toolbar elevation follows a change to the content.
     */
    fun notifyScrolled() {
        if (fragment?.isAlive() != false)
            scrollListener?.onScrolled(recyclerView, 0, 0)
    }

    /**
     * Set while the screen cannot refresh. onResume and updateViews act on it and clear it.
     */
    val hasPendingRefresh: Boolean

    /**
     * Records whether a refresh is owed for later.
     */
    fun setPendingRefresh(pendingUpdate: Boolean)

    /**
     * Records whether the list is waiting for items.
     */
    fun setAwaitingItems(awaiting: Boolean)

    fun retryOrUpdate() {
        // An expired (or missing) cache loads the items anew. Otherwise items are reloaded from cache, or deferred
        // as a pending refresh when the fragment isn't alive.
        if (isCacheExpired()) {
            // The cache counts as expired when no time is stored, because getCacheTime then
            // returns 0.
            refresh2()
        } else {
            // When there is no fragment, the cached items are applied at once.
            if (fragment?.isAlive() != false) {
                setItems()
                refreshView()
            } else
                setPendingRefresh(true)
        }
    }

    /**
     * Brings the list up to its current search: a pending refresh, or a key whose items are not
     * freshly cached, fetches them; otherwise the cached items are shown.
     */
    fun updateViews() {
        // The pending flag is cleared before refresh2 runs.
        if (hasPendingRefresh || isCacheExpired()) {
            setPendingRefresh(false)
            refresh2()
        } else
            setItems()
        // Runs in both branches, after the refresh has started or the items are set.
        refreshView()
    }

    /**
     * Closes the list.
     */
    fun close()

    /**
     * Updates the views around the list.
     */
    fun refreshView()

    /**
     * Runs onLayout after the list is next laid out, and only while the screen is alive.
     */
    fun addOnLaidOutListener(onLayout: RecyclerView.() -> Unit) {
        if (fragment?.isAlive() != false)
            recyclerView.onLaidOut(fragment, onLayout)
    }

    /**
     * Gates the re-notify in the error and partial-load branches of onResume.
     */
    val shouldNotifyData: Boolean

    /**
     * The branches are checked in order, and only the first match runs: loading, error, partly
     * loaded, pending refresh, and otherwise the cached items. The pending flag is cleared
     * afterwards unless an exception was thrown.
     */
    fun onResume() {
        fun loadCache(recyclerView: RecyclerView) {
            setItems()

            // The empty view is shown only when the empty state is enabled and there are no items.
            emptyView?.visibility = if (isEmptyStateEnabled && isEmpty) View.VISIBLE else View.GONE

            // A staggered multi-column list is re-notified 100ms after layout, so it lays out
            // again once the item sizes are known.
            if (!hasPendingRefresh && spanCount > 1 && isStaggered) {
                recyclerView.onLaidOut(fragment) { runAfterDelay(100L) { notifyDataChanged() } }
            }

            // Registers the list with the preference store once the cached items are applied.
            Config.prefsStore?.registerRecycler(this)
        }

        try {
            if (isLoading) {
                refresh2()
            } else if (isErrorState) {
                if (shouldNotifyData)
                    notifyDataChanged()
            } else if (!isEmpty && !isFullyLoaded) {
                if (shouldNotifyData)
                    notifyDataChanged()
            } else if (hasPendingRefresh) {
                // Marks the list as awaiting and defers the cache load until the list has been
                // laid out.
                setAwaitingItems(true)
                addOnLaidOutListener { loadCache(this) }
            } else {
                loadCache(recyclerView)
            }

            setPendingRefresh(false)
        } catch (t: Throwable) {
            logThrowable(6, t)
        }
    }

    /**
     * Filters a snapshot first, so removing items does not disturb the scan. Each match goes
     * through remove(item), and the !! throws if that returns null.
     */
    fun removeAll(predicate: (T) -> Boolean): List<T> = items.filter(predicate).map { remove(it)!! }.toList()

    /**
     * Removes by data index with the same notification and scroll rules as an insertion.
     */
    fun remove(index: Int): T? = addOrRemoveItem(index, null)

    /**
     * Removes item and returns it, or null when the list does not hold it.
     */
    fun remove(item: T): T?

    fun findItem(predicate: (T) -> Boolean) = items.find(predicate)?.let { remove(it) }

    /**
     * Only the first match is replaced. Its index comes from indexOf, which returns the first
     * equal element.
     */
    fun replaceItemWhere(newItem: T, predicate: (item: T) -> Boolean): Boolean {
        items.find(predicate)?.let { old ->
            set(
                items.indexOf(old),
                newItem
            )

            return true
        }

        return false
    }

    /**
     * Swaps the matched item for newItem at position. With one item, or when the match is already
     * at position, it is an in-place set. Otherwise the item is moved.
     */
    fun replaceOrMoveItem(newItem: T, position: Int, predicate: (item: T) -> Boolean): Boolean {
        items.find(predicate)?.let { old ->
            if (items.size == 1) {
                set(0, newItem)
            } else {
                val oldPosition = items.indexOf(old)

                if (oldPosition == position) {
                    set(position, newItem)
                } else {
                    // For example, [A, B, C] with B matched and position 0 becomes [B', A, C] and
                    // reports a move from 1 to 0. position is applied to the list after the
                    // removal.
                    items.removeAt(oldPosition)

                    items.add(position, newItem)

                    // Both positions are data positions, which notifyMoved converts to adapter
                    // positions.
                    notifyMoved(oldPosition, position)
                }
            }

            return true
        }

        return false
    }

    /**
     * Replaces the item at index and returns the previous one.
     */
    operator fun set(index: Int, item: T): T

    /** Inserts [item] at [index], or removes the item at [index] when [item] is null */
    fun addOrRemoveItem(index: Int, item: T?): T? {
        // A null item means removal, and any other value means insertion.
        val isRemoval = item == null

        // Removing at an index outside the list does nothing and returns null.
        if (isRemoval && (index < 0 || items.size <= index))
            return null

        // An insert index that is negative or beyond the end appends. For example, index -1 or 12
        // with 10 items becomes 10.
        val indexAccurate = if (!isRemoval && (index < 0 || items.size < index))
            items.size
        else
            index

        // Taken before the change so the scroll choice below can tell whether emptiness changed.
        val wasEmpty = isEmpty

        if (item != null)
            items.add(indexAccurate, item)

        // A full rebind is needed when the item is accepted, or when removing the last item (size
        // is still 1 here). It is also needed when, in a multi-column list, a full-span row lies
        // within one span count after the index. For example, spanCount 2 with an insert at 3 into
        // 10 items checks positions 4 and 5.
        val isFullUpdate = (if (item != null) isItemAccepted(item) else items.size == 1) || (
            spanCount > 1 && indexAccurate < items.size - 1 &&
                ((indexAccurate + 1)..min(items.size - 1, spanCount + indexAccurate))
                    .any { isFullSpanAt(it) }
            )

        var shouldScroll = false
        var result = item

        if (isRemoval) {
            // Removing a row that is full-span in a multi-column list, and not at index 0, scrolls
            // to the row before it instead of calling ensureVisible.
            shouldScroll = !isFullUpdate && spanCount > 1 && index > 0 && isFullSpanAt(indexAccurate)
            result = items.removeAt(indexAccurate)
        }

        // The remove and insert notifications take data positions and convert them to adapter
        // positions.
        if (isFullUpdate)
            notifyDataChanged()
        else {
            if (isRemoval)
                notifyItemRemoved(indexAccurate)
            else
                notifyItemAddedAt(indexAccurate)

            // An insertion, or a removal that leaves emptiness as it was, keeps the row in view.
            // Any other case scrolls to the preceding row.
            if (!shouldScroll && (!isRemoval || indexAccurate <= -1 || isEmpty == wasEmpty))
                ensureVisible(indexAccurate)
            else
                scrollTo(indexAccurate - 1)
        }

        // Each successful removal unregisters the list from the preference store.
        if (isRemoval)
            Config.prefsStore?.unregisterRecycler(this)

        return result
    }

    /**
     * Returns the failure instead of throwing it, and null when it succeeds.
     */
    fun ensureVisible(position: Int): Throwable? {
        return try {
            // Applies only to multi-column lists. For example, with the first visible data row at
            // 2 and a full-span row at 4, position 5 scrolls to 4.
            if (spanCount > 1 && position > 0) {
                val firstVisible = toDataPosition(firstVisiblePosition)
                if (position > firstVisible && (max(firstVisible, 0)..position).any { isFullSpanAt(it) })
                    scrollTo(position - 1)
            }
            null
        } catch (t: Throwable) {
            logThrowable(3, t)
            t
        }
    }

    /**
     * With no store or no entry the value is 0, which makes the cache count as expired.
     */
    fun getCacheTime(dataKey: String): Long = Config.prefsStore?.getLong(dataKey) ?: 0L

    /**
     * Stores now by default. Passing 0 forces the next expiry check to be true.
     */
    fun putCacheTime(dataKey: String = defaultCacheKey, time: Long = System.currentTimeMillis()) {
        Config.prefsStore?.putLong(dataKey, time)
    }

    /**
     * Holds the cache time inside the implementation. startLoading copies the stored value into
     * it.
     */
    fun setCacheTime(time: Long)

    /**
     * For example, a time stored at T with the default timeout is expired at T + 3,600,001 ms and
     * after.
     */
    fun isCacheExpired(dataKey: String = defaultCacheKey): Boolean {
        val currentTime = System.currentTimeMillis()
        val cacheTime = getCacheTime(dataKey)
        // A timeout saved for this key takes precedence over the one-hour default.
        val timeout = Config.prefsStore?.getSavedLong(dataKey) ?: defaultCacheTimeout
        return currentTime > cacheTime + timeout
    }

    /**
     * Same as isCacheExpired for the default key.
     */
    fun isOutdated(): Boolean = isCacheExpired()

    /**
     * The key under which cache times are stored.
     */
    val defaultCacheKey: String

    /**
     * When true, setItems() does not take the cached copy as its default argument.
     */
    val isCacheDisabled: Boolean

    val isLoading: Boolean

    /**
     * Locks on this instance so concurrent calls do not interleave refresh-state and empty-view
     * updates.
     */
    fun setLoading2(loading: Boolean = true) {
        synchronized(this) {
            if (swipeRefreshLayout != null) {
                // Recorded before the refresh state changes, because hasHeader is compared again
                // afterwards and may differ.
                val hadHeader = hasHeader
                swipeRefreshLayout!!.isRefreshing = loading
                if (loading)
                    scheduleUiRefresh()
                // The rebind is posted so it runs after the current pass. It happens when the
                // header count changed or when an empty list starts loading.
                if (hadHeader != hasHeader || loading && isEmpty)
                    recyclerView.post { notifyDataChanged() }
            }

            // Updated even without a refresh layout. The empty view shows only when not loading,
            // enabled and empty.
            emptyView?.visibility = if (!loading && isEmptyStateEnabled && isEmpty) View.VISIBLE else View.GONE
        }
    }

    /**
     * Does nothing while the screen is not alive, and the spinner is then left as it was.
     */
    fun clearLoading() {
        if (fragment?.isAlive() != false) {
            setLoading2(false)
            Config.prefsStore?.registerRecycler(this)
        }
    }

    /**
     * Shows the spinner, copies the stored cache time into the implementation, then marks the list
     * as loaded.
     */
    fun startLoading() {
        setLoading2(true)
        setCacheTime(getCacheTime(defaultCacheKey))
        markLoaded()
    }

    /**
     * Records that a load has started.
     */
    fun markLoaded()

    val isErrorState: Boolean

    val isSignInFlowStarted: Boolean

    val isEmpty: Boolean

    val isEmptyStateEnabled: Boolean

    /**
     * True only when the list is empty and the sign-in flow has started.
     */
    fun isEmptyAndCanLoad() = isEmpty && isSignInFlowStarted

    /**
     * A screen that is not alive counts as busy, as does a failure while asking. This is why every
     * notify* method below returns early for a dead screen.
     */
    val isLayoutBusy: Boolean
        get() {
            if (fragment?.isAlive() == false)
                return true
            val computingLayout = try {
                recyclerView.isComputingLayout
            } catch (t: Throwable) {
                logThrowable(3, t)
                true
            }
            return computingLayout
        }

    /**
     * A position to restore. -1 means none is pending.
     */
    val scrollPosition: Int

    fun setScrollPosition(position: Int)

    /**
     * The position used by reset, and in onViewCreated when nothing is pending.
     */
    val defaultScrollPosition: Int

    /**
     * Negative positions and dead screens are ignored, and failures are only logged.
     */
    fun scrollTo(position: Int) {
        if (position > -1 && fragment?.isAlive() != false)
            try {
                recyclerView.smoothScrollToPosition(position)
            } catch (t: Throwable) {
                logThrowable(5, t)
            }
    }

    /**
     * With an offset, only linear (grid included) and staggered managers scroll, and any other
     * manager does nothing. Without an offset the list scrolls plainly.
     */
    fun scrollToPositionWithOffset2(position: Int, offset: Int? = null) {
        if (position > -1 && fragment?.isAlive() != false) {
            try {
                if (offset != null) {
                    when (val lm = layoutManager2) {
                        is LinearLayoutManager ->
                            lm.scrollToPositionWithOffset(position, offset)
                        is StaggeredGridLayoutManager ->
                            lm.scrollToPositionWithOffset(position, offset)
                    }
                } else {
                    recyclerView.scrollToPosition(position)
                }
            } catch (t: Throwable) {
                logThrowable(5, t)
            }
        }
    }

    /**
     * Staggered managers report one position per column, so the smallest is taken. No manager, or
     * no result, gives -1.
     */
    val firstCompletelyVisiblePosition: Int
        get() = when (val lm = layoutManager2) {
            is LinearLayoutManager ->
                lm.findFirstCompletelyVisibleItemPosition()
            is StaggeredGridLayoutManager ->
                lm.findFirstCompletelyVisibleItemPositions(null).minOrNull() ?: -1
            else ->
                -1
        }

    /**
     * Uses the smallest of the staggered columns, as above.
     */
    val firstVisiblePosition: Int
        get() = when (val lm = layoutManager2) {
            is LinearLayoutManager ->
                lm.findFirstVisibleItemPosition()
            is StaggeredGridLayoutManager ->
                lm.findFirstVisibleItemPositions(null).minOrNull() ?: -1
            else ->
                -1
        }

    /**
     * Staggered managers report one per column, so the largest is taken.
     */
    val lastCompletelyVisiblePosition: Int
        get() = when (val lm = layoutManager2) {
            is LinearLayoutManager ->
                lm.findLastCompletelyVisibleItemPosition()
            is StaggeredGridLayoutManager ->
                lm.findLastCompletelyVisibleItemPositions(null).maxOrNull() ?: -1
            else ->
                -1
        }

    /**
     * The largest of the staggered columns is taken.
     */
    val lastVisiblePosition: Int
        get() = when (val lm = layoutManager2) {
            is LinearLayoutManager ->
                lm.findLastVisibleItemPosition()
            is StaggeredGridLayoutManager ->
                lm.findLastVisibleItemPositions(null).maxOrNull() ?: -1
            else ->
                -1
        }

    /** The first completely visible position, or else the middle of the visible range */
    val currentPosition: Int
        get() {
            // For example, with rows 4 to 9 partly visible and none fully visible, the result is
            // ceil(6.5) = 7. With no layout manager it is -1.
            var position = firstCompletelyVisiblePosition
            if (position <= -1) {
                val first = firstVisiblePosition
                position = ceil((lastVisiblePosition + first) / 2.0).toInt()
            }
            return position
        }

    /**
     * The number of columns. Values below 2 produce a plain linear manager.
     */
    val spanCount: Int

    /**
     * Reports whether the item at position spans all columns.
     */
    fun isFullSpanAt(position: Int): Boolean

    /**
     * Does nothing unless the view is laid out by a staggered manager.
     */
    fun View.setFullSpan(fullSpan: Boolean) {
        (layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = fullSpan
    }

    /**
     * Reports whether the list shows a header. setLoading2 rebinds when this changes.
     */
    val hasHeader: Boolean

    /**
     * Number of header rows before the data.
     */
    val headerCount: Int

    /**
     * Number of footer rows.
     */
    val footerCount: Int

    /** The view type of the footer row [index] (0 for the first of the [footerCount] rows before the items). */
    fun getFooterViewType(index: Int): Int = -2

    /** The view type of the header row at adapter [position] (one of the [headerCount] rows that lead the list). */
    fun getHeaderViewType(position: Int): Int = -1

    /**
     * The number of placeholder rows.
     */
    val placeholderCount: Int

    /**
     * Converts an adapter position to a data position. The notify* helpers convert the other way.
     */
    fun toDataPosition(adapterPosition: Int): Int

    fun toAdapterPosition(dataPosition: Int): Int

    /**
     * The column index of the item at position.
     */
    fun getColumnIndex(position: Int): Int

    fun getItemSpan(position: Int): Int

    fun getSpanOffset(position: Int): Int

    @get:StringRes
    val emptyMessageRes: Int

    /**
     * Resets paging to startPage with pageSize items per page. onViewCreated starts at page 0.
     */
    fun setPageSize(startPage: Int, pageSize: Int = 20)

    /**
     * When false, a non-empty list in onResume is re-notified instead of reloading from cache.
     */
    val isFullyLoaded: Boolean

    /**
     * The scroll listener added in onViewCreated.
     */
    val decoration: RecyclerDecoration<*>

    @get:Dimension
    val defaultItemHeight: Int
        get() = 44.dpAsPx

    /**
     * Controls whether onViewCreated adds a recycle listener.
     */
    fun isRecycleEnabled(): Boolean

    fun onItemClick(view: View, position: Int)

    fun onItemLongClick(view: View, position: Int)

    /**
     * Installs a new smooth scroller and layout manager on every call, and onViewCreated and
     * restoreLayout both call it.
     */
    fun setupLayoutManager() {
        setScroller(RecyclerSmoothScroller(this))

        val manager: RecyclerView.LayoutManager
        // Fewer than 2 columns gives a linear manager and clears the lookup.
        if (spanCount < 2) {
            // No grid layout manager, just single spanned - means spanSizeLookup is irrelevant
            setSpanSizeLookup(null)

            manager = CoordinatedLinearLayoutManager(this)
        } else if (isStaggered) {
            // No grid
            setSpanSizeLookup(null)

            manager = CoordinatedStaggeredGridLayoutManager(this)
        } else {
            // Only the plain grid uses a span size lookup. Its span index cache is enabled.
            val gridManager = CoordinatedGridLayoutManager(this)
            manager = gridManager
            setSpanSizeLookup(RecyclerSpanSizeLookup(this))
            spanSizeLookup!!.setSpanIndexCacheEnabled(true)
            gridManager.setSpanSizeLookup(spanSizeLookup)
        }

        // Dropped while the fragment is detached, as in setLayoutManager2.
        setLayoutManager2(manager)
    }

    /**
     * Writes under the same key that onViewCreated reads, and returns the failure instead of
     * throwing it.
     */
    fun saveScrollPosition(outState: Bundle): Throwable? {
        return try {
            outState.putInt("scroll_position", scrollPosition)
            null
        } catch (t: Throwable) {
            logThrowable(6, t)
            t
        }
    }

    /**
     * Like the other loadImage methods, this skips the request for a dead screen. The tag defaults
     * to the list's hash code so releaseResources can cancel it.
     */
    fun <C> loadImage(
        resId: Int,
        target: ImageView,
        progressView: View?,
        tag: Any?,
        context: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: ((C, Boolean) -> Unit)?
    ) {
        if (fragment?.isAlive() == false) return

        val request = loadResource(resId).tag(tag ?: recyclerView.hashCode())
        // The modification runs before the target is set, so it can resize or transform the
        // request.
        modification?.invoke(this, request)

        // A progress view takes precedence over a plain callback. Without either, the image is
        // simply loaded into the target.
        when {
            progressView != null -> request.intoWithViewCallback(target, progressView, context, callback)
            callback != null -> request.intoWithCallback(target, context, callback)
            else -> request.into(target)
        }
    }

    fun loadImage(
        resId: Int,
        target: ImageView,
        tag: Any? = null,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) {
        // Passes the list itself as the callback context.
        loadImage(resId, target, tag, this, modification, callback)
    }

    fun <C> loadImage(
        resId: Int,
        target: ImageView,
        tag: Any?,
        context: C,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        callback: ((C, Boolean) -> Unit)?
    ) {
        // Passes no progress view, so only the callback or plain branch applies.
        loadImage(resId, target, null, tag, context, modification, callback)
    }

    fun <C> loadImage(
        file: File?,
        target: ImageView,
        progressView: View?,
        tag: Any?,
        context: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: ((C, Boolean) -> Unit)?
    ) {
        // A null file still goes through loadFile and the target.
        if (fragment?.isAlive() == false) return

        val request = loadFile(file).tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, request)

        when {
            progressView != null -> request.intoWithViewCallback(target, progressView, context, callback)
            callback != null -> request.intoWithCallback(target, context, callback)
            else -> request.into(target)
        }

        // The spinner is hidden when there is no file, because nothing will load.
        if (file == null && progressView != null)
            progressView.visibility = View.INVISIBLE
    }

    fun <C> loadImage(
        path: String?,
        target: ImageView,
        progressView: View?,
        tag: Any?,
        context: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: ((C, Boolean) -> Unit)?
    ) {
        if (fragment?.isAlive() == false) return

        // Blank or whitespace-only paths become null.
        val validPath = if (path != null && path.trim().isNotEmpty()) path else null
        val screen = fragment as? ScreenFragment
        // Images inside pagers are not prioritised over those of the visible screen
        val isInPager = screen != null && (
            screen.pager != null && !screen.pagerDisabled ||
                screen.parentScreen?.let { it.pager != null && !it.pagerDisabled } == true
            )

        // Lists on the visible screen load at HIGH priority. Lists in an enabled pager, or whose
        // parent screen has one, load at NORMAL.
        val request = loadPath(validPath, if (isInPager) Picasso.Priority.NORMAL else Picasso.Priority.HIGH)
            .tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, request)

        when {
            progressView != null -> request.intoWithViewCallback(target, progressView, context, callback)
            callback != null -> request.intoWithCallback(target, context, callback)
            else -> request.into(target)
        }

        // As with a null file, no path means no load, so the spinner is hidden.
        if ((path == null || path.trim().isEmpty()) && progressView != null)
            progressView.visibility = View.INVISIBLE
    }

    fun loadImage(
        path: String?,
        target: ImageView,
        tag: Any? = null,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        callback: ((Recycler<T>, Boolean) -> Unit)? = null
    ) {
        // Passes the list itself as the callback context.
        loadImage(path, target, tag, this, modification, callback)
    }

    fun <C> loadImage(
        path: String?,
        target: ImageView,
        tag: Any? = null,
        context: C,
        modification: Recycler<T>.(RequestCreator) -> Unit,
        callback: ((C, Boolean) -> Unit)? = null
    ) {
        // Passes no progress view.
        loadImage(path, target, null, tag, context, modification, callback)
    }

    fun <C> loadVideoThumbnail(
        path: String,
        target: ImageView,
        progressView: View?,
        time: Long,
        tag: Any?,
        context: C,
        modification: (Recycler<T>.(RequestCreator) -> Unit)?,
        callback: ((C, Boolean) -> Unit)?
    ) {
        if (fragment?.isAlive() == false) return

        // The request key is built from the path and the frame time.
        val request = loadPath("video:$path:$time").tag(tag ?: recyclerView.hashCode())
        modification?.invoke(this, request)

        when {
            progressView != null -> request.intoWithViewCallback(target, progressView, context, callback)
            callback != null -> request.intoWithCallback(target, context, callback)
            else -> request.into(target)
        }
    }

    /**
     * Cancels any pending request for the target, for example when a row is recycled.
     */
    fun cancelImageLoading(target: ImageView) {
        getPicasso().cancelRequest(target)
    }

    /** The view type of the empty-state row; -4 and below inflate [placeholderCount]. */
    val emptyViewType: Int
        get() = -4

    /** Keeps up to [maxRecycledViews] views of [viewType] for reuse by the list. */
    fun registerViewType(viewType: Int, maxRecycledViews: Int = 10) =
        recyclerView.recycledViewPool.setMaxRecycledViews(viewType, maxRecycledViews)

    /**
     * Same as lastVisiblePosition, -1 when unknown.
     */
    fun findLastVisiblePosition() = lastVisiblePosition

    /** Rebinds every row. */
    fun refreshAdapter() = notifyDataChanged()

    /** Rebinds the row of [item], when the list holds it. */
    fun refreshItem(item: T) {
        // Converts the data index to an adapter position, because notifyItemChanged(Int) takes
        // adapter positions.
        val index = items.indexOf(item)
        if (index > -1)
            notifyItemChanged(toAdapterPosition(index))
    }

    /** Rebinds the row of the item at data [position]. */
    fun refreshItem(position: Int) = notifyItemChanged(toAdapterPosition(position))

    /** Rebinds the row of [item], when the list holds it. */
    fun notifyItemChanged(item: T) = refreshItem(item)

    /** Loads [path] into [target] with the list's defaults, for the row of [onError]. */
    fun loadImageWithView(path: String?, target: ImageView, onError: RecyclerViewHolder<*>) =
        loadImage(path, target, null, null, onError, null, null)

    /** Rebinds the item being dragged at data [position], so it shows as dragged. */
    fun refreshDragItem(position: Int) = refreshItem(position)

    /** Leaves [dp] of space around each item. */
    fun addSpacing(dp: Int) {
        // Every call adds another decoration, so the offsets add up. Neighbouring items get twice
        // the gap. For example, 4dp per side leaves 8dp between two items.
        val px = dp.dpAsPx
        recyclerView.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: android.graphics.Rect, view: android.view.View, parent: RecyclerView, state: RecyclerView.State) =
                outRect.set(px, px, px, px)
        })
    }

    /** Shows (VISIBLE) or hides the list's loading state. */
    fun setLoadingVisibility(visibility: Int) = setLoading2(visibility == View.VISIBLE)

    /** The number of rows on screen. */
    val visibleCount: Int
        get() = if (firstVisiblePosition < 0) 0 else lastVisiblePosition - firstVisiblePosition + 1

    /**
     * Rebinds everything. Skipped while the list is computing layout or the screen is dead.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataChanged() {
        if (!isLayoutBusy)
            try {
                adapter3?.notifyDataSetChanged()
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
    }

    /**
     * Takes a data index and converts it.
     */
    fun notifyItemAddedAt(index: Int) {
        if (!isLayoutBusy)
            try {
                adapter3?.notifyItemInserted(toAdapterPosition(index))
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
    }

    /**
     * Takes a data index and converts only the start.
     */
    fun notifyItemRangeAdded(index: Int, count: Int) {
        if (!isLayoutBusy)
            try {
                adapter3?.notifyItemRangeInserted(toAdapterPosition(index), count)
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
    }

    /**
     * Takes a data index and converts it.
     */
    fun notifyItemRemoved(index: Int) {
        if (!isLayoutBusy)
            try {
                adapter3?.notifyItemRemoved(toAdapterPosition(index))
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
    }

    /**
     * Unlike the add, remove and move helpers, this passes position unchanged, so callers pass an
     * adapter position.
     */
    fun notifyItemChanged(position: Int) {
        if (!isLayoutBusy)
            try {
                adapter3?.notifyItemChanged(position)
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
    }

    /**
     * Both positions are data positions, and each one is converted.
     */
    fun notifyMoved(fromPosition: Int, toPosition: Int) {
        if (!isLayoutBusy)
            try {
                adapter3?.notifyItemMoved(toAdapterPosition(fromPosition), toAdapterPosition(toPosition))
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
    }

    /**
     * positionStart is an adapter position and is passed on unchanged.
     */
    fun notifyRangeChanged(positionStart: Int, itemCount: Int) {
        if (!isLayoutBusy)
            try {
                adapter3?.notifyItemRangeChanged(positionStart, itemCount)
            } catch (t: Throwable) {
                logThrowable(6, t)
            }
    }

    /**
     * By default, items have no elevation.
     */
    fun getItemElevation(child: View): Float = 0f
}
