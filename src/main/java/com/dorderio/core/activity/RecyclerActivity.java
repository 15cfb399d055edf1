/*
 * Hosts a scrolling list of T items in an activity and implements the Recycler contract, mostly by
 * passing this activity to the matching Recycler.DefaultImpls function. The activity owns the
 * backing items list, the loading and pending-refresh flags, the scroll position, span lookup,
 * smooth scroller and a cache of looked-up views, and the defaults read and change them through
 * the accessors here. Data positions and adapter positions differ by header, footer and offset
 * counts, so the notify helpers convert first. A refresh runs refresh2, fetchItems,
 * refreshFromNetwork and markLoaded, which clears loading and updates the empty view; lifecycle
 * callbacks detach, save and release list state.
 */
package com.dorderio.core.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Dimension;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.recycler.decor.EmptyStateView;
import app.recycler.decor.RecyclerAdapter;
import app.recycler.decor.RecyclerDecoration;

import app.display.ResourceHelper;

import com.dorderio.invitations.R;

import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.view.Button;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * T is the item type; subclasses give their rows through getItemLayoutId or getLayoutRes and
 * createDefaultViewHolder, and override the hooks below that return false, zero or null.
 */
public abstract class RecyclerActivity<T> extends ToolbarActivity implements Recycler<T> {

    /**
     * Null until setSmoothScroller or setScroller stores one; getSmoothScroller throws instead of
     * returning null.
     */
    public RecyclerView.SmoothScroller smoothScroller;

    /**
     * Only stored and returned here; the layout-manager defaults are what read it.
     */
    public GridLayoutManager.SpanSizeLookup spanSizeLookup;

    public boolean fullyLoaded;

    /**
     * Shared by two accessor pairs, isRefreshPending/setRefreshPending and
     * getHasPendingRefresh/setPendingRefresh, so both read and write the same flag.
     */
    public boolean refreshPending;

    /**
     * When set, refreshToolbarState replays a zero scroll through it.
     */
    public RecyclerView.OnScrollListener scrollListener;

    /**
     * Filled by findCachedView, keyed by view id; entries stay until the activity goes away, and
     * only views that were found are stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * The single backing list; getItems hands out this same instance, and the final field keeps
     * every holder of it pointing at the live data.
     */
    public final List<T> items = new ArrayList<>();

    /**
     * Starts at -1 and is changed only through setScrollPosition.
     */
    public int scrollPosition = -1;

    @Override public final void setScrollPosition(final int value) { scrollPosition = value; }

    @Override public <C> void loadImage(final String item, final ImageView imageView, final View progressBar, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, item, imageView, progressBar, tag, c, config, loaded); }

    /**
     * Same as insertItems; position is an index into items.
     */
    public void addAll(final int position, final Collection<? extends T> items) { insertItems(position, items); }

    @Override public <C> void loadImage(final int resourceId, final ImageView imageView, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, resourceId, imageView, tag, c, config, loaded); }

    /**
     * indexOf finds the first item equal to the argument; an item not in the list gives -1, which
     * is converted like any other data position (to -1 with the default zero offsets and no
     * header).
     */
    public void notifyDataItemChanged(T item) { notifyDataItemChanged(items.indexOf(item)); }

    /**
     * Reads the field that setLoading2 keeps up to date.
     */
    @Override public boolean isLoading() { return loading; }

    /**
     * Goes through setLoading2 so the field and the Recycler default are updated together.
     */
    public void setLoading(final boolean value) { setLoading2(value); }

    /**
     * from and to are adapter positions; nothing happens while no adapter is attached.
     */
    public void notifyItemMoved(final int from, final int to) { RecyclerView.Adapter<?> adapter = getAdapter3(); if (adapter != null) adapter.notifyItemMoved(from, to); }

    /**
     * Caps how many detached views of one view type the list's shared pool keeps for reuse.
     */
    public void setMaxRecycledViews(final int viewType, final int max) {
        getRecyclerView().getRecycledViewPool().setMaxRecycledViews(viewType, max);
    }

    /**
     * Hook for full-width rows; isFullSpanAt converts an adapter position and asks this.
     */
    public boolean isItemFullSpan(final int dataPosition) {
        return false;
    }

    @Override public void onItemClick(final View v, final int dataPosition) { }

    public final boolean isRefreshPending() { return refreshPending; }

    @Override public boolean getHasHeader() { return false; }

    public void setLayoutManager(final RecyclerView.LayoutManager lm) { setLayoutManager2(lm); }

    @Override public void setItems(final Collection<? extends T> items) { Recycler.DefaultImpls.setItems(this, items); }

    public final void setSmoothScroller(final RecyclerView.SmoothScroller smoothScroller) { this.smoothScroller = smoothScroller; }

    public final LayoutInflater getInflater() {
        return getLayoutInflater();
    }

    @Override public int getSavedScrollPosition() { return Recycler.DefaultImpls.getSavedScrollPosition(this); }

    /**
     * Null when the current layout has no R.id.srl view.
     */
    @Override public SwipeRefreshLayout getSwipeRefreshLayout() { return (SwipeRefreshLayout) findCachedView(R.id.srl); }

    /**
     * Inverse of toAdapterPosition. Example: offset 2, no footers, a header: adapter position 5
     * gives 5 - 2 - 0 - 1 = 2.
     */
    @Override public final int toDataPosition(final int adapterPosition) { return adapterPosition - getItemOffset() - getFooterCount() - (getHasHeader() ? 1 : 0); }

    /**
     * Column of a data position in a grid. Example: span 3, position 7 gives 7 % 3 = 1; a negative
     * position counts as 0, and with one column every position is column 0.
     */
    @Override public int getColumnIndex(final int dataPosition) { int span = getSpanCount(); return span > 1 ? Math.max(0, dataPosition) % span : 0; }

    @Override public RecyclerView getRecyclerView() {
        return (RecyclerView) findCachedView(R.id.rv);
    }

    @Override public void loadImage(final int resourceId, final ImageView imageView, final Object tag, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super Recycler<T>, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, resourceId, imageView, tag, config, loaded); }

    /**
     * A stored time of zero or less counts as no cached data, whatever isCacheExpired says.
     */
    public boolean hasCachedData(final String key) { return getCacheTime(key) > 0 && !isCacheExpired(key); }

    public final void refresh() { refresh2(); }

    @Override public final boolean isFullyLoaded() { return fullyLoaded; }

    /**
     * Skips the offset, footer and header rows that come before the data. Example: offset 2, no
     * footers, a header: data position 2 becomes 2 + 0 + 2 + 1 = 5.
     */
    @Override public final int toAdapterPosition(final int dataPosition) { return getItemOffset() + getFooterCount() + dataPosition + (getHasHeader() ? 1 : 0); }

    @Override public void notifyItemChanged(final int position) { Recycler.DefaultImpls.notifyItemChanged(this, position); }

    public final void setRefreshPending(final boolean value) { refreshPending = value; }

    /**
     * Picks the layout variant from hasRefreshButton, false by default; getRefreshButton and so
     * getEmptyView can only find R.id.bRefresh in a layout that has it.
     */
    @Override public int getLayoutId() { return hasRefreshButton() ? R.layout.activity_list_with_refresh_button : R.layout.activity_list; }

    public final boolean isUpdateBlocked() { return isLayoutBusy(); }

    public void notifyItemInserted(final int position) { RecyclerView.Adapter<?> adapter = getAdapter3(); if (adapter != null) adapter.notifyItemInserted(position); }

    public void setAdapter(final RecyclerView.Adapter<?> a) { setAdapter2(a); }

    /**
     * offset is a boxed Integer, so null is passed on as is to the default.
     */
    public void scrollToPositionWithOffset(final int position, final Integer offset) { scrollToPositionWithOffset2(position, offset); }

    /**
     * Same call as initRecyclerView and setupLayoutManager: the layout manager is set up again.
     */
    public void clearViewHolders() { Recycler.DefaultImpls.setupLayoutManager(this); }

    /**
     * viewIndex is ignored; every item gets the span the resource helper gives for this activity.
     */
    @Override public int getItemSpan(final int viewIndex) { return ResourceHelper.getItemSpan(this); }

    /**
     * Callers must have stored a scroller first; otherwise this throws IllegalStateException.
     */
    @Override public final RecyclerView.SmoothScroller getSmoothScroller() {
        if (smoothScroller == null)
            throw new IllegalStateException("scroller");
        else
            return smoothScroller;
    }

    @Override public int getSpanCountOrDefault() { return Recycler.DefaultImpls.getSpanCountOrDefault(this); }

    /**
     * Looked up on every call without the view cache; falls back to the list when the layout has
     * no coordinatorLayout.
     */
    public View getSnackbarAnchorView() {
        ViewGroup coordinatorLayout = findViewById(R.id.coordinatorLayout);
        return coordinatorLayout == null ? getRecyclerView() : coordinatorLayout;
    }

    /**
     * Does nothing when the layout has no swipe-refresh view.
     */
    public final void setRefreshing(final boolean value) { SwipeRefreshLayout layout = getSwipeRefreshLayout(); if (layout != null) layout.setRefreshing(value); }

    /**
     * Every view type gets an empty-state holder here; subclasses with real rows override this or
     * createDefaultViewHolder.
     */
    @Override public RecyclerViewHolder createViewHolder(final View v, final int viewType) {
        return new EmptyViewHolder(v);
    }

    @Override public <C> void loadImage(final File file, final ImageView imageView, final View progressBar, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, file, imageView, progressBar, tag, c, config, loaded); }

    public int getLastPosition() { return getLastVisiblePosition(); }

    /**
     * Subclasses that override must call super, so that the Recycler defaults set the list up
     * before the fixed-size flag is applied to it.
     */
    @Override @CallSuper public void onCreateView(final Bundle savedInstanceState) {
        Recycler.DefaultImpls.onViewCreated(this, savedInstanceState);
        getRecyclerView().setHasFixedSize(hasFixedItems());
    }

    /**
     * Names each item view for UI tests as it is attached: the list's own key (its content
     * description), a dot and the item's adapter position, as TestKey.key(position) gives.
     */
    public void addTestItemsFlat() {
        final RecyclerView list = getRecyclerView();
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override public void onChildViewAttachedToWindow(View view) {
                CharSequence key = list.getContentDescription();
                // NO_POSITION comes back when the view is not bound to an adapter position at that
                // moment, and then the view keeps its old description.
                int position = list.getChildAdapterPosition(view);
                // Example: a list described as "orders" names the row at adapter position 3
                // "orders.3"; a list with no description leaves its rows alone.
                if (key != null && position != RecyclerView.NO_POSITION)
                    view.setContentDescription(key + "." + position);
            }

            // Descriptions stay on detached views; the next attach overwrites them.
            @Override public void onChildViewDetachedFromWindow(View view) { }
        });
    }

    /** Sets the list's layout manager up again, e.g. once restored state has changed the columns. */
    public void initRecyclerView() { Recycler.DefaultImpls.setupLayoutManager(this); }

    /**
     * The list is changed before the notify call, so the adapter already sees the new size when
     * told of the insert.
     */
    @Override public void add(final int position, final T item) { getItems().add(position, item); notifyItemAddedAt(position); }

    /**
     * The empty view is the refresh button by default, so this is false whenever the layout has no
     * R.id.bRefresh.
     */
    public boolean isShowingEmptyView() { View empty = getEmptyView(); return empty != null && empty.getVisibility() == View.VISIBLE; }

    @Override public float getItemElevation(final View view) {
        return Recycler.DefaultImpls.getItemElevation(this, view);
    }

    public int getEmptyLayoutId() { return R.layout.item_empty; }

    public void cancelImageLoad(final ImageView imageView) { cancelImageLoading(imageView); }

    @Override public RecyclerView.LayoutManager getLayoutManager() { return Recycler.DefaultImpls.getLayoutManager(this); }

    @Override public final GridLayoutManager.SpanSizeLookup getSpanSizeLookup() { return spanSizeLookup; }

    @Override public final void setSpanSizeLookup(final GridLayoutManager.SpanSizeLookup spanSizeLookup) { this.spanSizeLookup = spanSizeLookup; }

    /**
     * Kotlin's shared immutable empty list, cast to List<T>; getItemsCopy treats it as no initial
     * items.
     */
    @SuppressWarnings("unchecked") public List<T> getInitialItems() { return (List<T>) (List<?>) EmptyList.INSTANCE; }

    @Override public final RecyclerView.OnScrollListener getScrollListener() { return scrollListener; }

    @Override public void fixOutOfBoundsViewMargin(final View view) { Recycler.DefaultImpls.fixOutOfBoundsViewMargin(this, view); }

    /**
     * Same call as fixOutOfBoundsViewMargin.
     */
    public void fixOutOfBoundsViewMarginFor(final View view) { Recycler.DefaultImpls.fixOutOfBoundsViewMargin(this, view); }

    public void setLastUpdated(final String key, final long time) { putCacheTime(key, time); }

    /**
     * Both data positions are converted with toAdapterPosition before the adapter is told.
     */
    public void notifyDataItemMoved(final int from, final int to) { notifyItemMoved(toAdapterPosition(from), toAdapterPosition(to)); }

    public RecyclerDecoration<?> createItemDecoration() { return new RecyclerDecoration<>(this); }

    @Override public boolean isEmpty() { return getItems().isEmpty(); }

    @Override public final void setScrollListener(final RecyclerView.OnScrollListener onScrollListener) { scrollListener = onScrollListener; }

    @Override public <C> void loadImage(final String item, final ImageView imageView, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, item, imageView, tag, c, config, loaded); }

    /**
     * Passes null as the argument of the general reload.
     */
    public final void reload() { Recycler.DefaultImpls.reload(this, null); }

    @Override @StringRes public int getEmptyMessageRes() { return R.string.no_results; }

    public RecyclerView.Adapter<?> getAdapter() { return getAdapter3(); }

    @Override public void onItemLongClick(final View v, final int dataPosition) { }

    public long getLastUpdated(final String key) { return getCacheTime(key); }

    /**
     * Despite the name, this overload goes to loadVideoThumbnail and passes time along with the
     * other arguments.
     */
    public <C> void loadImage(final String item, final ImageView imageView, final View progressBar, final long time, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadVideoThumbnail(this, item, imageView, progressBar, time, tag, c, config, loaded); }

    public int getFirstPosition() { return getFirstVisiblePosition(); }

    /**
     * The superclass handles the change first, then the Recycler default reacts to it.
     */
    @Override public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onConfigurationChangedDefault(newConfig);
    }

    /**
     * The scroll listener is detached and resources released before the superclass tears the
     * activity down; true marks the destroy case, onPause passes false.
     */
    @Override public void onDestroy() { detachScrollListener(true); releaseResources(); super.onDestroy(); }

    @Override public void onPause() { detachScrollListener(false); super.onPause(); }

    /**
     * Swipe-to-refresh ends up in fetchItems(true) by way of refresh and refresh2.
     */
    @Override public void onRefresh() { refresh(); }

    /**
     * The superclass resumes first, then the Recycler default runs its resume step.
     */
    @Override public void onResume() { super.onResume(); Recycler.DefaultImpls.onResume(this); }

    @Override public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll position is added to the bundle after the superclass has saved its state.
        saveScrollPosition(outState);
    }

    /**
     * The adapter calls back into this activity for layouts, holders and items.
     */
    @Override public RecyclerView.Adapter<RecyclerViewHolder<T>> createAdapter() { return new RecyclerAdapter<>(this); }

    @SuppressLint("NotifyDataSetChanged") public void notifyDataSetChanged() { notifyDataChanged(); }

    @Override public void notifyItemRemoved(final int position) { Recycler.DefaultImpls.notifyItemRemoved(this, position); }

    @Override public T remove(final int position) { return Recycler.DefaultImpls.remove(this, position); }

    @Override public List<T> removeAll(final Function1<? super T, Boolean> predicate) { return Recycler.DefaultImpls.removeAll(this, predicate); }

    @Override public final List<T> getItems() { return items; }

    /**
     * Replaces in place without changing the size, tells the adapter the converted position
     * changed, and returns the element it replaced.
     */
    @Override public T set(final int position, final T item) {
        T previous = getItems().set(position, item);
        notifyDataItemChanged(position);
        return previous;
    }

    /**
     * Takes a data position and converts it to an adapter position before notifying.
     */
    public void notifyDataItemChanged(final int dataPosition) { notifyItemChanged(toAdapterPosition(dataPosition)); }

    /**
     * Inclusive range, never negative. Example: first 4, last 9 gives 9 - 4 + 1 = 6.
     */
    public int getVisibleItemCount() { return Math.max(0, getLastVisiblePosition() - getFirstVisiblePosition() + 1); }

    @Override public void setFullSpan(final View view, final boolean fullSpan) { Recycler.DefaultImpls.setFullSpan(this, view, fullSpan); }

    @Override public void loadImage(final String item, final ImageView imageView, final Object tag, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super Recycler<T>, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, item, imageView, tag, config, loaded); }

    @Override public final int getScrollPosition() { return scrollPosition; }

    /**
     * Cast to the project's Button type but returned as a plain View; null when the layout has no
     * R.id.bRefresh.
     */
    public View getRefreshButton() { return (Button) findCachedView(R.id.bRefresh); }

    /**
     * Only updates the empty view's visibility; it does not notify the adapter.
     */
    public final void onItemsChanged() { refreshView(); }

    public final void setFullyLoaded(final boolean value) { fullyLoaded = value; }

    public void notifyItemRangeInserted(final int start, final int count) { RecyclerView.Adapter<?> adapter = getAdapter3(); if (adapter != null) adapter.notifyItemRangeInserted(start, count); }

    /**
     * The runtime class name, so each subclass gets its own cache key.
     */
    @Override public String getDefaultCacheKey() { return getClass().getSimpleName(); }

    @Override public <C> void loadImage(final int resourceId, final ImageView imageView, final View progressBar, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, resourceId, imageView, progressBar, tag, c, config, loaded); }

    /**
     * The superclass updates the toolbar first; then a zero-distance onScrolled lets the listener
     * work out its state from the list's current position without a real scroll.
     */
    @Override public void refreshToolbarState() {
        super.refreshToolbarState();
        RecyclerView.OnScrollListener scrollListener = this.scrollListener;
        if (scrollListener != null)
            scrollListener.onScrolled(getRecyclerView(), 0, 0);
    }

    public void onLayout(final Function1<? super RecyclerView, Unit> task) { addOnLaidOutListener(task); }

    /**
     * Removes the first item equal to the argument; an item not in the list gives index -1 to
     * remove(int).
     */
    @Override public T remove(final T item) { return remove(getItems().indexOf(item)); }

    // Looks the view up once and keeps it for later calls
    public View findCachedView(int id) {
        Map<Integer, View> viewCache = this.viewCache;
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            // A view that is not found is not stored, so it is looked up again on the next call.
            if (view != null) {
                viewCache.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    public boolean isPaused() { return false; }

    public boolean hasRefreshButton() { return false; }

    public boolean isSelectable(final int dataPosition) { return false; }


    /**
     * -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT.
     */
    public int getItemWidth(final int viewType) { return -2; }

    /**
     * The value is ignored.
     */
    public final void setRefreshInterval(final long value) { }

    @Dimension public int getItemSpacing() { return 0; }

    @Override public boolean isErrorState() { return false; }

    /**
     * Used by both position conversions, so overriding it moves every data position.
     */
    @Override public int getFooterCount() { return 0; }

    public boolean isFirstPageLoaded() { return false; }

    @Override public boolean isRecycleEnabled() { return false; }

    @Override public boolean isItemAccepted(final T item) { return false; }

    public boolean isDraggable(final int dataPosition) { return false; }

    /**
     * With one column getColumnIndex is always 0.
     */
    @Override public int getSpanCount() { return 1; }

    public final Activity getActivity() { return this; }

    @Override public int getSpanOffset(final int position) { return -1; }

    /**
     * The list lives in the activity itself, so there is no fragment.
     */
    @Override public final Fragment getFragment() { return null; }

    @Override public int getItemViewType(final int dataPosition) { return 0; }

    @Override public String getItemKey(final int dataPosition) { return null; }

    /**
     * 20 until setPageSize changes it.
     */
    public int getPageSize() { return pageSize; }

    /**
     * Also reported as getHeaderCount and counted by both position conversions.
     */
    public int getItemOffset() { return 0; }

    @Override public boolean isCacheDisabled() { return false; }

    @Override public boolean isScrollListenerNeeded() { return true; }

    public String getTag() { return ""; }

    public boolean isSwipeRefreshDisabled() { return false; }

    public boolean isRefreshEnabled() { return true; }

    public boolean isPaginationEnabled() { return false; }

    /**
     * An inner class, so each holder is tied to the activity that built it and passes it to
     * RecyclerViewHolder.
     */
    public abstract class RecyclerActivityViewHolder extends RecyclerViewHolder<T> {
        public RecyclerActivityViewHolder(View itemView, boolean checkSignIn) {
            super(RecyclerActivity.this, itemView, checkSignIn);
        }

        // checkSignIn falls back to true when bit 2 of defaultsMask is set
        public RecyclerActivityViewHolder(View itemView, boolean checkSignIn, int defaultsMask) {
            // Example: defaultsMask 3 forces true; defaultsMask 1 keeps the given checkSignIn.
            super(RecyclerActivity.this, itemView, (defaultsMask & 2) != 0 ? true : checkSignIn);
        }
    }

    /**
     * Holders that never check sign-in and fix their margins once on creation; binding does
     * nothing unless a subclass overrides it.
     */
    public abstract class MarginAwareViewHolder extends RecyclerActivity<T>.RecyclerActivityViewHolder {
        public MarginAwareViewHolder(View itemView) {
            super(itemView, false);
            // Runs after the superclass constructor, on the item view before it is first laid out.
            RecyclerActivity.this.fixOutOfBoundsViewMargin(itemView);
        }

        @Override
        public void bindItem(int dataPosition, T item) { }
    }

    /**
     * Shows the empty-state text of a row through the TextView getTextView returns.
     */
    public class EmptyViewHolder extends RecyclerActivity<T>.MarginAwareViewHolder implements EmptyStateView {
        public final TextView emptyView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            // The row layout is expected to hold a TextView with id tvEmpty.
            emptyView = (TextView) itemView.findViewById(R.id.tvEmpty);
        }

        @Override
        public void onItemSelected(int dataPosition) {
            EmptyStateView.DefaultImpls.onItemSelected(this, dataPosition);
        }

        @Override
        public void clear() {
            // Clears the message text so a reused row does not show old text.
            getTextView().setText(null);
        }

        @Override
        public void onRecycled() {
            EmptyStateView.DefaultImpls.onRecycled(this);
        }

        @Override
        public TextView getTextView() {
            return emptyView;
        }

        @Override
        public void bindItem(int dataPosition, T item) { }
    }

    // region Recycler members and the hooks subclasses override

    public boolean loading;
    public boolean awaitingItems;
    /**
     * Paging defaults: 20 items per page and start page 0, both replaced together by setPageSize.
     */
    public int pageSize = 20;
    public int startPage;
    /**
     * Built lazily by getDecoration and reused afterwards.
     */
    public RecyclerDecoration<?> decoration;

    /** Fetches the items; lists with remote data override this. Without, the list is loaded as it is. */
    public void fetchItems(boolean refresh) {
        // Without an override, a refresh goes to refreshFromNetwork and any other fetch finishes
        // at once through markLoaded.
        if (refresh)
            refreshFromNetwork();
        else
            markLoaded();
    }

    /** The network step of a refresh; lists with remote data override this. */
    public void refreshFromNetwork() {
        // No network step by default, so the list is marked loaded right away.
        markLoaded();
    }

    /** Whether the items keep the list's size fixed (RecyclerView.setHasFixedSize). */
    public boolean hasFixedItems() {
        return false;
    }

    /** Whether the layout's toolbar collapses as the list scrolls. */
    public boolean hasCollapsingToolbar() {
        return false;
    }

    /** Called with the cached items when they are loaded; they are shown. */
    public void setCachedItems(Collection<T> cachedItems) {
        // A null collection is ignored and the current items stay.
        if (cachedItems != null)
            setItems(cachedItems);
    }

    /**
     * The field is updated before the default runs, so isLoading already reports the new value
     * while it does.
     */
    @Override public void setLoading2(boolean value) { loading = value; Recycler.DefaultImpls.setLoading2(this, value); }

    /** The layout of the items of [viewType]; by default {@link #getItemLayoutId(int)}. */
    @Override public int getLayoutRes(int viewType) { return getItemLayoutId(viewType); }

    /** The item layout of [viewType]; subclasses with items override this or getLayoutRes(int). */
    public int getItemLayoutId(int viewType) { return getEmptyLayoutId(); }

    /** The holder of an item row; by default an empty-state row. */
    @Override public RecyclerViewHolder<T> createDefaultViewHolder(View v, int viewType) { return new EmptyViewHolder(v); }

    /** The items to show again from the cache: the initial items, else the current ones. */
    @Override public List<T> getItemsCopy() { List<T> initial = getInitialItems(); return new ArrayList<>(initial.isEmpty() ? items : initial); }

    /**
     * Both ends are inclusive. Example: first 3, last 8: 3 and 8 are visible, 9 is not.
     */
    @Override public boolean isPositionVisible(int position) { return position >= getFirstVisiblePosition() && position <= getLastVisiblePosition(); }

    @Override public boolean isItemEnabled(int position) { return true; }

    @Override public ToolbarActivity getToolbarActivity2() { return this; }

    @Override public void setScroller(RecyclerView.SmoothScroller scroller) { smoothScroller = scroller; }

    @Override public boolean isStaggered() { return false; }

    @Override public Activity getActivity2() { return this; }

    @Override public String getLogTag() { return getClass().getSimpleName(); }

    /**
     * The refresh button doubles as the empty view; when it is null, refreshView has nothing to
     * show or hide.
     */
    @Override public View getEmptyView() { return getRefreshButton(); }

    @Override public boolean isRefreshDisabled() { return !isRefreshEnabled(); }

    @Override public LayoutInflater getLayoutInflater2() { return getInflater(); }

    /** Starts loading the items again: {@link #fetchItems(boolean)} with refresh. */
    @Override public void refresh2() { fetchItems(true); }

    @Override public boolean getHasPendingRefresh() { return refreshPending; }

    @Override public void setPendingRefresh(boolean pending) { refreshPending = pending; }

    @Override public void setAwaitingItems(boolean awaiting) { awaitingItems = awaiting; }

    /** An expired list closes its screen. */
    @Override public void close() { finish(); }

    /**
     * Shown only when not loading, the empty state is enabled and there are no items. Example:
     * loading with no items leaves it GONE.
     */
    @Override public void refreshView() {
        View empty = getEmptyView();
        if (empty != null)
            empty.setVisibility(!isLoading() && isEmptyStateEnabled() && isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override public boolean getShouldNotifyData() { return true; }

    /**
     * The time is ignored; cache times go through putCacheTime instead.
     */
    @Override public void setCacheTime(long time) { }

    /** Stops the loading state once the items are in. */
    @Override public void markLoaded() { setLoading2(false); refreshView(); }

    @Override public boolean isEmptyStateEnabled() { return true; }

    @Override public int getDefaultScrollPosition() { return 0; }

    /**
     * Converts the adapter position with toDataPosition and asks isItemFullSpan.
     */
    @Override public boolean isFullSpanAt(int position) { return isItemFullSpan(toDataPosition(position)); }

    @Override public int getHeaderCount() { return getItemOffset(); }

    @Override public int getPlaceholderCount() { return getEmptyLayoutId(); }

    /**
     * Both values are replaced together.
     */
    @Override public void setPageSize(int startPage, int pageSize) { this.startPage = startPage; this.pageSize = pageSize; }

    /** The list's scroll listener, made once by {@link #createItemDecoration()}. */
    @Override public RecyclerDecoration<?> getDecoration() {
        // Created on the first call and the same instance returned afterwards.
        if (decoration == null)
            decoration = createItemDecoration();
        return decoration;
    }

    // endregion

    // region Generated: the Recycler defaults, delegated

    @Override
    public void reloadItems(java.lang.Object a0) { Recycler.DefaultImpls.reloadItems(this, a0); }

    /**
     * Each method below passes this activity as the receiver, plus its own arguments, to the
     * matching Recycler.DefaultImpls function and returns that result unchanged.
     */
    @Override
    public androidx.recyclerview.widget.RecyclerView.Adapter<?> getAdapter3() { return Recycler.DefaultImpls.getAdapter3(this); }

    @Override
    public void setAdapter2(androidx.recyclerview.widget.RecyclerView.Adapter<?> a0) { Recycler.DefaultImpls.setAdapter2(this, a0); }

    @Override
    public androidx.recyclerview.widget.RecyclerView.LayoutManager getLayoutManager2() { return Recycler.DefaultImpls.getLayoutManager2(this); }

    @Override
    public void setLayoutManager2(androidx.recyclerview.widget.RecyclerView.LayoutManager a0) { Recycler.DefaultImpls.setLayoutManager2(this, a0); }

    @Override
    public void reload(java.lang.Object a0) { Recycler.DefaultImpls.reload(this, a0); }

    @Override
    public void setupItemMargins(android.view.View a0) { Recycler.DefaultImpls.setupItemMargins(this, a0); }

    @Override
    public int getSpanIndexOf(int a0) { return Recycler.DefaultImpls.getSpanIndexOf(this, a0); }

    @Override
    public void onConfigurationChangedDefault(android.content.res.Configuration a0) { Recycler.DefaultImpls.onConfigurationChangedDefault(this, a0); }

    @Override
    public void releaseResources() { Recycler.DefaultImpls.releaseResources(this); }

    @Override
    public boolean canRefresh() { return Recycler.DefaultImpls.canRefresh(this); }

    @Override
    public void onViewCreated(android.os.Bundle a0) { Recycler.DefaultImpls.onViewCreated(this, a0); }

    @Override
    public void restoreLayout(boolean a0) { Recycler.DefaultImpls.restoreLayout(this, a0); }

    @Override
    public void reset() { Recycler.DefaultImpls.reset(this); }

    @Override
    public void insertItems(int a0, java.util.Collection<? extends T> a1) { Recycler.DefaultImpls.insertItems(this, a0, a1); }

    @Override
    public void addItems(java.util.Collection<? extends T> a0) { Recycler.DefaultImpls.addItems(this, a0); }

    @Override
    public void reloadOrRefresh() { Recycler.DefaultImpls.reloadOrRefresh(this); }

    @Override
    public void setupScrollListener() { Recycler.DefaultImpls.setupScrollListener(this); }

    @Override
    public void detachScrollListener(boolean a0) { Recycler.DefaultImpls.detachScrollListener(this, a0); }

    @Override
    public void notifyScrolled() { Recycler.DefaultImpls.notifyScrolled(this); }

    @Override
    public void retryOrUpdate() { Recycler.DefaultImpls.retryOrUpdate(this); }

    @Override
    public void addOnLaidOutListener(kotlin.jvm.functions.Function1<? super androidx.recyclerview.widget.RecyclerView, kotlin.Unit> a0) { Recycler.DefaultImpls.addOnLaidOutListener(this, a0); }

    @Override
    public T findItem(kotlin.jvm.functions.Function1<? super T, java.lang.Boolean> a0) { return Recycler.DefaultImpls.findItem(this, a0); }

    @Override
    public boolean replaceItemWhere(T a0, kotlin.jvm.functions.Function1<? super T, java.lang.Boolean> a1) { return Recycler.DefaultImpls.replaceItemWhere(this, a0, a1); }

    @Override
    public boolean replaceOrMoveItem(T a0, int a1, kotlin.jvm.functions.Function1<? super T, java.lang.Boolean> a2) { return Recycler.DefaultImpls.replaceOrMoveItem(this, a0, a1, a2); }

    @Override
    public T addOrRemoveItem(int a0, T a1) { return Recycler.DefaultImpls.addOrRemoveItem(this, a0, a1); }

    @Override
    public java.lang.Throwable ensureVisible(int a0) { return Recycler.DefaultImpls.ensureVisible(this, a0); }

    @Override
    public long getCacheTime(java.lang.String a0) { return Recycler.DefaultImpls.getCacheTime(this, a0); }

    @Override
    public void putCacheTime(java.lang.String a0, long a1) { Recycler.DefaultImpls.putCacheTime(this, a0, a1); }

    @Override
    public boolean isCacheExpired(java.lang.String a0) { return Recycler.DefaultImpls.isCacheExpired(this, a0); }

    @Override
    public boolean isOutdated() { return Recycler.DefaultImpls.isOutdated(this); }

    @Override
    public void clearLoading() { Recycler.DefaultImpls.clearLoading(this); }

    @Override
    public void startLoading() { Recycler.DefaultImpls.startLoading(this); }

    @Override
    public boolean isEmptyAndCanLoad() { return Recycler.DefaultImpls.isEmptyAndCanLoad(this); }

    @Override
    public boolean isLayoutBusy() { return Recycler.DefaultImpls.isLayoutBusy(this); }

    @Override
    public void scrollTo(int a0) { Recycler.DefaultImpls.scrollTo(this, a0); }

    @Override
    public void scrollToPositionWithOffset2(int a0, java.lang.Integer a1) { Recycler.DefaultImpls.scrollToPositionWithOffset2(this, a0, a1); }

    @Override
    public int getFirstCompletelyVisiblePosition() { return Recycler.DefaultImpls.getFirstCompletelyVisiblePosition(this); }

    @Override
    public int getFirstVisiblePosition() { return Recycler.DefaultImpls.getFirstVisiblePosition(this); }

    @Override
    public int getLastCompletelyVisiblePosition() { return Recycler.DefaultImpls.getLastCompletelyVisiblePosition(this); }

    @Override
    public int getLastVisiblePosition() { return Recycler.DefaultImpls.getLastVisiblePosition(this); }

    @Override
    public int getCurrentPosition() { return Recycler.DefaultImpls.getCurrentPosition(this); }

    @Override
    public int getDefaultItemHeight() { return Recycler.DefaultImpls.getDefaultItemHeight(this); }

    @Override
    public void setupLayoutManager() { Recycler.DefaultImpls.setupLayoutManager(this); }

    @Override
    public java.lang.Throwable saveScrollPosition(android.os.Bundle a0) { return Recycler.DefaultImpls.saveScrollPosition(this, a0); }

    @Override
    public <C> void loadVideoThumbnail(java.lang.String a0, android.widget.ImageView a1, android.view.View a2, long a3, java.lang.Object a4, C a5, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a6, kotlin.jvm.functions.Function2<? super C, ? super java.lang.Boolean, kotlin.Unit> a7) { Recycler.DefaultImpls.loadVideoThumbnail(this, a0, a1, a2, a3, a4, a5, a6, a7); }

    @Override
    public void cancelImageLoading(android.widget.ImageView a0) { Recycler.DefaultImpls.cancelImageLoading(this, a0); }

    @Override
    public void notifyDataChanged() { Recycler.DefaultImpls.notifyDataChanged(this); }

    @Override
    public void notifyItemAddedAt(int a0) { Recycler.DefaultImpls.notifyItemAddedAt(this, a0); }

    @Override
    public void notifyItemRangeAdded(int a0, int a1) { Recycler.DefaultImpls.notifyItemRangeAdded(this, a0, a1); }

    @Override
    public void notifyMoved(int a0, int a1) { Recycler.DefaultImpls.notifyMoved(this, a0, a1); }

    @Override
    public void notifyRangeChanged(int a0, int a1) { Recycler.DefaultImpls.notifyRangeChanged(this, a0, a1); }

    // endregion
}
