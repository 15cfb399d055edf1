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
 * Activity that hosts a RecyclerView and hands almost all list behaviour to Recycler.DefaultImpls.
 * It keeps in its own fields the state the interface reads back (items, scroll position, flags,
 * listeners).
 */
public abstract class RecyclerActivity<T> extends ToolbarActivity implements Recycler<T> {

    public RecyclerView.SmoothScroller smoothScroller;

    public GridLayoutManager.SpanSizeLookup spanSizeLookup;

    public boolean fullyLoaded;

    public boolean refreshPending;

    public RecyclerView.OnScrollListener scrollListener;

    /**
     * Maps a view id to the view found for it. It is filled lazily by findCachedView, and ids that
     * were not found are never stored.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    /**
     * This is the list getItems returns, not a copy. Any direct change to it must be followed by a
     * matching notify call, or the adapter goes out of sync.
     */
    public final List<T> items = new ArrayList<>();

    /**
     * Stays -1 until setScrollPosition is called.
     */
    public int scrollPosition = -1;

    @Override public final void setScrollPosition(final int value) { scrollPosition = value; }

    @Override public <C> void loadImage(final String item, final ImageView imageView, final View progressBar, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, item, imageView, progressBar, tag, c, config, loaded); }

    @Override public void addAll(final int position, final Collection<? extends T> items) { Recycler.DefaultImpls.addAll(this, position, items); }

    @Override public <C> void loadImage(final int resourceId, final ImageView imageView, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, resourceId, imageView, tag, c, config, loaded); }

    /**
     * indexOf matches by equals and takes the first match. An absent item gives -1, which becomes
     * adapter position -1 with no header and no offset.
     */
    public void notifyDataItemChanged(T item) { notifyDataItemChanged(items.indexOf(item)); }

    @Override public boolean isLoading() { return Recycler.DefaultImpls.isLoading(this); }

    @Override public void setLoading(final boolean value) { Recycler.DefaultImpls.setLoading(this, value); }

    public void notifyItemMoved(final int from, final int to) { Recycler.DefaultImpls.notifyItemMoved(this, from, to); }

    @Override public void setMaxRecycledViews(final int viewType, final int max) {
        getRecyclerView().getRecycledViewPool().setMaxRecycledViews(viewType, max);
    }

    @Override public boolean isItemFullSpan(final int dataPosition) {
        getItems().get(dataPosition);
        return false;
    }

    @Override public void onItemClick(final View v, final int dataPosition) { }

    @Override public final boolean isRefreshPending() { return refreshPending; }

    @Override public boolean hasHeader() { return Recycler.DefaultImpls.hasHeader(this); }

    @Override public void setLayoutManager(final RecyclerView.LayoutManager lm) { Recycler.DefaultImpls.setLayoutManager(this, lm); }

    @Override public void setItems(final Collection<? extends T> items) { Recycler.DefaultImpls.setItems(this, items); }

    @Override public final void setSmoothScroller(final RecyclerView.SmoothScroller smoothScroller) { this.smoothScroller = smoothScroller; }

    @Override public final LayoutInflater getInflater() {
        return getLayoutInflater();
    }

    @Override public int getSavedScrollPosition() { return Recycler.DefaultImpls.getSavedScrollPosition(this); }

    /**
     * Returns null when the current layout has no srl view.
     */
    @Override public SwipeRefreshLayout getSwipeRefreshLayout() { return (SwipeRefreshLayout) findCachedView(R.id.srl); }

    /**
     * Inverse of toAdapterPosition. For example, with a header and getItemOffset 2, adapter
     * position 5 maps to data position 2.
     */
    @Override public final int toDataPosition(final int adapterPosition) { return adapterPosition - getItemOffset() - (hasHeader() ? 1 : 0); }

    @Override public int getColumnIndex(final int dataPosition) { return Recycler.DefaultImpls.getColumnIndex(); }

    @Override public RecyclerView getRecyclerView() {
        // Comes from the view cache, so the same RecyclerView instance is returned until the cache
        // is cleared.
        return (RecyclerView) findCachedView(R.id.rv);
    }

    @Override public void loadImage(final int resourceId, final ImageView imageView, final Object tag, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super Recycler<T>, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, resourceId, imageView, tag, config, loaded); }

    @Override public boolean hasCachedData(final String key) { return Recycler.DefaultImpls.hasCachedData(this, key); }

    @Override public final void refresh() { Recycler.DefaultImpls.refresh(this); }

    @Override public final boolean isFullyLoaded() { return fullyLoaded; }

    /**
     * Data positions skip the offset rows and the header row. For example, data 0 with a header
     * and offset 0 is adapter position 1.
     */
    @Override public final int toAdapterPosition(final int dataPosition) { return getItemOffset() + dataPosition + (hasHeader() ? 1 : 0); }

    @Override public void notifyItemChanged(final int position) { Recycler.DefaultImpls.notifyItemChanged(this, position); }

    @Override public final void setRefreshPending(final boolean value) { refreshPending = value; }

    /**
     * The layout follows hasRefreshButton. A subclass returning true there gets the layout that
     * contains bRefresh.
     */
    @Override public int getLayoutId() { return hasRefreshButton() ? R.layout.activity_list_with_refresh_button : R.layout.activity_list; }

    @Override public final boolean isUpdateBlocked() { return Recycler.DefaultImpls.isUpdateBlocked(this); }

    @Override public void notifyItemInserted(final int position) { Recycler.DefaultImpls.notifyItemInserted(this, position); }

    @Override public void setAdapter(final RecyclerView.Adapter<?> a) { Recycler.DefaultImpls.setAdapter(this, a); }

    @Override public void scrollToPositionWithOffset(final int position, final Integer offset) { Recycler.DefaultImpls.scrollToPositionWithOffset(this, position, offset); }

    @Override public void clearViewHolders() { Recycler.DefaultImpls.clearViewHolders(this); }

    @Override public int getItemSpan(final int viewIndex) { return ResourceHelper.getItemSpan(this); }

    /**
     * Fails fast instead of returning null, so setSmoothScroller must have been called before any
     * smooth scroll is requested.
     */
    @Override public final RecyclerView.SmoothScroller getSmoothScroller() {
        if (smoothScroller == null)
            throw new IllegalStateException("scroller");
        else
            return smoothScroller;
    }

    @Override public int getSpanCountOrDefault() { return Recycler.DefaultImpls.getSpanCountOrDefault(this); }

    /**
     * Snackbars attach to the coordinator layout when there is one, and otherwise to the list
     * itself.
     */
    @Override public View getSnackbarAnchorView() {
        ViewGroup coordinatorLayout = this.coordinatorLayout;
        return coordinatorLayout == null ? getRecyclerView() : coordinatorLayout;
    }

    @Override public final void setRefreshing(final boolean value) { Recycler.DefaultImpls.setRefreshing(this, value); }

    /**
     * Every view type gets the empty-state holder. Subclasses that show real items must override
     * this.
     */
    @Override public RecyclerViewHolder createViewHolder(final View v, final int viewType) {
        return new EmptyViewHolder(v);
    }

    @Override public <C> void loadImage(final File file, final ImageView imageView, final View progressBar, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, file, imageView, null, tag, c, config, loaded); }

    @Override public int getLastPosition() { return Recycler.DefaultImpls.getLastPosition(this); }

    /**
     * Recycler setup runs only after the Recycler onCreateView step. Overrides must call super to
     * keep that order.
     */
    @Override @CallSuper public void onCreateView(final Bundle savedInstanceState) {
        Recycler.DefaultImpls.onCreateView(this, savedInstanceState);
        Recycler.DefaultImpls.setUpRecyclerView(this);
    }

    @Override public void add(final int position, final T item) { Recycler.DefaultImpls.add(this, position, item); }

    @Override public boolean isShowingEmptyView() { return Recycler.DefaultImpls.isShowingEmptyView(this); }

    @Override public float getItemElevation(final View view) {
        Recycler.DefaultImpls.getItemElevation(view);
        return 0.0F;
    }

    @Override public int getEmptyLayoutId() { return R.layout.item_empty; }

    @Override public void cancelImageLoad(final ImageView imageView) { Recycler.DefaultImpls.cancelImageLoad(imageView); }

    @Override public RecyclerView.LayoutManager getLayoutManager() { return Recycler.DefaultImpls.getLayoutManager(this); }

    @Override public final GridLayoutManager.SpanSizeLookup getSpanSizeLookup() { return spanSizeLookup; }

    @Override public final void setSpanSizeLookup(final GridLayoutManager.SpanSizeLookup spanSizeLookup) { this.spanSizeLookup = spanSizeLookup; }

    /**
     * This is Kotlin's shared empty list, cast to List<T>. It must not be modified.
     */
    @Override @SuppressWarnings("unchecked") public List<T> getInitialItems() { return (List<T>) (List<?>) EmptyList.INSTANCE; }

    @Override public final RecyclerView.OnScrollListener getScrollListener() { return scrollListener; }

    @Override public void fixOutOfBoundsViewMargin(final View view) { Recycler.DefaultImpls.fixOutOfBoundsViewMargin(this, view); }

    public void fixOutOfBoundsViewMarginFor(final View view) { Recycler.DefaultImpls.fixOutOfBoundsViewMarginFor(this, view); }

    @Override public void setLastUpdated(final String key, final long time) { Recycler.DefaultImpls.setLastUpdated(key, time); }

    /**
     * Both ends are converted, so callers pass data positions and the header/offset shift is
     * applied once.
     */
    @Override public void notifyDataItemMoved(final int from, final int to) { notifyItemMoved(toAdapterPosition(from), toAdapterPosition(to)); }

    @Override public RecyclerDecoration<?> createItemDecoration() { return new RecyclerDecoration<>(this); }

    @Override public boolean isEmpty() { return getItems().isEmpty(); }

    @Override public final void setScrollListener(final RecyclerView.OnScrollListener onScrollListener) { scrollListener = onScrollListener; }

    @Override public <C> void loadImage(final String item, final ImageView imageView, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, item, imageView, tag, c, config, loaded); }

    @Override public final void reload() { Recycler.DefaultImpls.reload(this); }

    @Override @StringRes public int getEmptyMessageRes() { return R.string.no_results; }

    @Override public RecyclerView.Adapter<?> getAdapter() { return Recycler.DefaultImpls.getAdapter(this); }

    @Override public void onItemLongClick(final View v, final int dataPosition) { }

    @Override public long getLastUpdated(final String key) { return Recycler.DefaultImpls.getLastUpdated(key); }

    @Override public <C> void loadImage(final String item, final ImageView imageView, final View progressBar, final long time, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, item, imageView, null, time, tag, c, config, loaded); }

    @Override public int getFirstPosition() { return Recycler.DefaultImpls.getFirstPosition(this); }

    /**
     * super runs first so the activity has taken the new configuration before the list reacts to
     * it.
     */
    @Override public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Recycler.DefaultImpls.onConfigurationChanged(this, newConfig);
    }

    /**
     * The recycler is released and torn down before super.onDestroy, while the activity is still
     * alive.
     */
    @Override public void onDestroy() { Recycler.DefaultImpls.release(this, true); Recycler.DefaultImpls.onDestroy(this); super.onDestroy(); }

    /**
     * Recycler pause runs before super.onPause, while resume runs after super.onResume. The
     * recycler work therefore always sits inside the activity's resumed window.
     */
    @Override public void onPause() { Recycler.DefaultImpls.onPause(this); super.onPause(); }

    /**
     * Swipe-to-refresh goes through the same refresh path as programmatic refreshes.
     */
    @Override public void onRefresh() { refresh(); }

    @Override public void onResume() { super.onResume(); Recycler.DefaultImpls.onResume(this); }

    /**
     * super writes its state first, then the recycler adds its own to the same bundle.
     */
    @Override public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        Recycler.DefaultImpls.onSaveInstanceState(this, outState);
    }

    @Override public RecyclerView.Adapter<RecyclerViewHolder<T>> createAdapter() { return new RecyclerAdapter<>(this); }

    @Override @SuppressLint("NotifyDataSetChanged") public void notifyDataSetChanged() { Recycler.DefaultImpls.notifyDataSetChanged(this); }

    @Override public void notifyItemRemoved(final int position) { Recycler.DefaultImpls.notifyItemRemoved(this, position); }

    @Override public T remove(final int position) { return Recycler.DefaultImpls.remove(this, position); }

    @Override public List<T> removeAll(final Function1<? super T, Boolean> predicate) { return Recycler.DefaultImpls.removeAll(this, predicate); }

    @Override public final List<T> getItems() { return items; }

    /**
     * An invalid position throws from List.set before any notify call. A valid one refreshes only
     * that row and returns the replaced item.
     */
    @Override public T set(final int position, final T item) {
        T previous = getItems().set(position, item);
        notifyDataItemChanged(position);
        return previous;
    }

    @Override public void notifyDataItemChanged(final int dataPosition) { notifyItemChanged(toAdapterPosition(dataPosition)); }

    @Override public int getVisibleItemCount() { return Recycler.DefaultImpls.getVisibleItemCount(this); }

    @Override public void setFullSpan(final View view, final boolean fullSpan) { Recycler.DefaultImpls.setFullSpan(view, fullSpan); }

    @Override public void loadImage(final String item, final ImageView imageView, final Object tag, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super Recycler<T>, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, item, imageView, tag, config, loaded); }

    @Override public final int getScrollPosition() { return scrollPosition; }

    /**
     * Throws ClassCastException if the bRefresh view is not a Button, and returns null when the
     * layout has none.
     */
    @Override public View getRefreshButton() { return (Button) findCachedView(R.id.bRefresh); }

    @Override public final void onItemsChanged() { Recycler.DefaultImpls.onItemsChanged(this); }

    @Override public final void setFullyLoaded(final boolean value) { fullyLoaded = value; }

    @Override public void notifyItemRangeInserted(final int start, final int count) { Recycler.DefaultImpls.notifyItemRangeInserted(this, start, count); }

    /**
     * All instances of the same activity class share this key, so they read and write the same
     * cached data.
     */
    @Override public String getDefaultCacheKey() { return getClass().getSimpleName(); }

    @Override public <C> void loadImage(final int resourceId, final ImageView imageView, final View progressBar, final Object tag, final C c, final Function2<? super Recycler<T>, ? super RequestCreator, Unit> config, final Function2<? super C, ? super Boolean, Unit> loaded) { Recycler.DefaultImpls.loadImage(this, resourceId, imageView, null, tag, c, config, loaded); }

    /**
     * Calls the scroll listener with zero deltas. Any scroll-driven toolbar state is then
     * recomputed without the list having moved.
     */
    @Override public void refreshToolbarState() {
        super.refreshToolbarState();
        RecyclerView.OnScrollListener scrollListener = this.scrollListener;
        if (scrollListener != null)
            scrollListener.onScrolled(getRecyclerView(), 0, 0);
    }

    @Override public void onLayout(final Function1<? super RecyclerView, Unit> task) { Recycler.DefaultImpls.onLayout(this, task); }

    /**
     * An absent item leads to remove(-1).
     */
    @Override public T remove(final T item) { return remove(getItems().indexOf(item)); }

    // Looks the view up once and keeps it for later calls
    public View findCachedView(int id) {
        Map<Integer, View> viewCache = this.viewCache;
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            // Only hits are cached, so a lookup that misses is retried on every call until the
            // view exists.
            if (view != null) {
                viewCache.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    @Override public boolean isPaused() { return false; }

    @Override public boolean hasRefreshButton() { return false; }

    @Override public boolean isSelectable(final int dataPosition) { return false; }

    @Override public final ToolbarActivity getToolbarActivity() { return this; }

    @Override public int getItemWidth(final int viewType) { return -2; }

    @Override public final void setRefreshInterval(final long value) { }

    @Override @Dimension public int getItemSpacing() { return 0; }

    @Override public boolean isErrorState() { return false; }

    @Override public int getFooterCount() { return 0; }

    @Override public boolean isFirstPageLoaded() { return false; }

    @Override public boolean isRecycleEnabled() { return false; }

    @Override public boolean isItemAccepted(final T item) { return false; }

    @Override public boolean isDraggable(final int dataPosition) { return false; }

    @Override public int getSpanCount() { return 1; }

    @Override public final Activity getActivity() { return this; }

    @Override public int getSpanOffset(final int position) { return -1; }

    /**
     * This host is an activity, so there is no fragment and getActivity returns this instead.
     */
    @Override public final Fragment getFragment() { return null; }

    @Override public int getItemViewType(final int dataPosition) { return 0; }

    @Override public String getItemKey(final int dataPosition) { return null; }

    @Override public int getPageSize() { return -4; }

    @Override public int getItemOffset() { return 0; }

    @Override public boolean isCacheDisabled() { return false; }

    @Override public boolean isScrollListenerNeeded() { return true; }

    @Override public String getTag() { return ""; }

    @Override public boolean isSwipeRefreshDisabled() { return false; }

    @Override public boolean isRefreshEnabled() { return true; }

    @Override public boolean isPaginationEnabled() { return false; }

    /**
     * Holders are inner classes, tied to the activity instance that creates them.
     */
    public abstract class RecyclerActivityViewHolder extends RecyclerViewHolder<T> {
        public RecyclerActivityViewHolder(View itemView, boolean checkSignIn) {
            super(RecyclerActivity.this, itemView, checkSignIn);
        }

        // checkSignIn falls back to true when bit 2 of defaultsMask is set
        public RecyclerActivityViewHolder(View itemView, boolean checkSignIn, int defaultsMask) {
            super(RecyclerActivity.this, itemView, (defaultsMask & 2) != 0 ? true : checkSignIn);
        }
    }

    /**
     * The margin fix runs once per holder, at creation, not on every bind.
     */
    public abstract class MarginAwareViewHolder extends RecyclerActivity<T>.RecyclerActivityViewHolder {
        public MarginAwareViewHolder(View itemView) {
            super(itemView, false);
            RecyclerActivity.this.fixOutOfBoundsViewMargin(itemView);
        }

        @Override
        public void bindItem(int dataPosition, T item) { }
    }

    /**
     * Holder for the empty-state row. Its text lives in the tvEmpty TextView.
     */
    public class EmptyViewHolder extends RecyclerActivity<T>.MarginAwareViewHolder implements EmptyStateView {
        public final TextView emptyView;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            // Null when the item layout has no tvEmpty. Throws ClassCastException if that view is
            // not a TextView.
            emptyView = (TextView) itemView.findViewById(R.id.tvEmpty);
        }

        @Override
        public void onItemSelected(int dataPosition) {
            EmptyStateView.DefaultImpls.onItemSelected(this);
        }

        @Override
        public void clear() {
            // Goes through getTextView, so a subclass overriding it still has its own view
            // cleared.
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
}
