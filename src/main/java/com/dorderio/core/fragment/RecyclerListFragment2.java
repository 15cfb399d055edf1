/*
 * Serves as the base for fragments that show a list of T in a RecyclerView, meeting the Recycler
 * contract mostly by delegating to Recycler.DefaultImpls with itself as receiver. The items list
 * is the data store; helpers that change it then notify the adapter, translating data indices
 * through toAdapterPosition, which adds header and footer counts plus one for a header row. Views
 * are looked up once and kept in viewCache until onDestroyView clears it. Lifecycle hooks attach
 * the scroll listener when the screen becomes visible or restores while shown, detach it on pause,
 * hide and view destruction, and save and restore the scroll position.
 */
package com.dorderio.core.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Dimension;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.recycler.decor.EmptyStateView;
import app.recycler.decor.RecyclerAdapter;
import app.recycler.decor.RecyclerDecoration;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.Config;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.view.Button;
import com.squareup.picasso.RequestCreator;

import app.core.FragmentUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.UninitializedPropertyAccessException;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import com.dorderio.invitations.R;

import app.display.Dimensions;

public abstract class RecyclerListFragment2<T> extends ScreenFragment implements Recycler<T> {

    /**
     * Backing store for the shown items. getItems hands out this same list, so code that changes
     * it directly must notify the adapter itself, as add and clearItems do.
     */
    public final List<T> items = new ArrayList<>();
    /**
     * Starts true, so the empty state stays hidden and isFullyLoaded reports false until
     * setLoading(false) or markLoaded runs.
     */
    public boolean loading = true;
    /**
     * Written by setRefreshPending and read by isRefreshPending; nothing else in this class
     * consults it.
     */
    public boolean pullToRefresh;

    /**
     * -1 until a position is set; restoreInstanceState falls back to this value when the bundle
     * has no scroll_position entry.
     */
    public int currentIndex = -1;

    public GridLayoutManager.SpanSizeLookup spanSizeLookup;
    public RecyclerView.OnScrollListener scrollListener;
    public RecyclerView.SmoothScroller scroller;

    /**
     * Maps view ids to views found under the current root view. Only hits are stored, and
     * onDestroyView clears the map so a recreated view is not served views from the old one.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public final void setScrollPosition(int position) {
        currentIndex = position;
    }

    @Override
    public final int getScrollPosition() {
        return currentIndex;
    }

    public abstract class BaseItemHolder extends RecyclerViewHolder<T> {
        public BaseItemHolder(View view, boolean addBg) {
            // Passes the enclosing fragment as the holder's owner, so each holder made here is
            // tied to this fragment.
            super(RecyclerListFragment2.this, view, addBg);
        }
    }

    public abstract class AbstractItemHolder extends BaseItemHolder {
        public AbstractItemHolder(View view) {
            // Holders of this kind get no added background, and their view's margins are corrected
            // right after construction.
            super(view, false);
            Recycler.DefaultImpls.fixOutOfBoundsViewMargin(RecyclerListFragment2.this, view);
        }

        @Override
        public void bindItem(int i, T t) {
        }
    }

    public class EmptyStateHolder extends AbstractItemHolder implements EmptyStateView {

        /**
         * Null when the row's layout has no tvEmpty view.
         */
        public final TextView textView;

        public EmptyStateHolder(View v) {
            super(v);
            this.textView = (TextView) v.findViewById(R.id.tvEmpty);
        }

        @Override
        public void onItemSelected(int i) {
            EmptyStateView.DefaultImpls.onItemSelected(this, i);
        }

        @Override
        public void clear() {
            getTextView().setText(null);
        }

        @Override
        public void onRecycled() {
            EmptyStateView.DefaultImpls.onRecycled(this);
        }

        @Override
        public TextView getTextView() {
            return this.textView;
        }

        @Override
        public void bindItem(int i, T t) {
        }
    }

    // Grid columns grow with the screen size and get one more in landscape
    public final int getColumnCount() {
        // isLargeTablet is tested before isTablet, so it wins when both hold. For example a phone
        // gives 2 columns in portrait and 3 in landscape, a large tablet 4 and 5.
        if (isLargeTablet()) {
            return isLandscape() ? 5 : 4;
        } else if (isTablet()) {
            return isLandscape() ? 4 : 3;
        } else {
            return isLandscape() ? 3 : 2;
        }
    }

    @Override
    public final void setLoading2(boolean b) {
        // Routes the interface call through setLoading, so an override of setLoading also sees
        // changes made via setLoading2.
        setLoading(b);
    }

    /** The loading state changes; lists override this and call super. */
    public void setLoading(boolean b) {
        loading = b;
        // The field is written first, so isLoading already returns the new value while the default
        // implementation runs.
        Recycler.DefaultImpls.setLoading2(this, b);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    public final void setRefreshPending(boolean isPulled) {
        pullToRefresh = isPulled;
    }

    public final boolean isRefreshPending() {
        return pullToRefresh;
    }

    @Override
    public final ToolbarActivity getToolbarActivity2() {
        return FragmentUtils.getToolbarActivity(this);
    }

    @Override
    public final LayoutInflater getLayoutInflater2() {
        Activity activity = getActivity();
        // Null while the fragment is not attached to an activity.
        return activity != null ? activity.getLayoutInflater() : null;
    }

    @Override
    public final Activity getActivity2() {
        return getActivity();
    }

    @Override
    public final GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return this.spanSizeLookup;
    }

    @Override
    public final void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup spanSizeLookup) {
        this.spanSizeLookup = spanSizeLookup;
    }

    @Override
    public final RecyclerView.SmoothScroller getSmoothScroller() {
        RecyclerView.SmoothScroller scroller = this.scroller;
        if (scroller == null) {
            // setScroller must run before this getter is used; until then the lateinit check
            // throws here.
            throw new UninitializedPropertyAccessException("lateinit property scroller has not been initialized");
        }
        return scroller;
    }

    @Override
    public final void setScroller(RecyclerView.SmoothScroller smoothScroller) {
        scroller = smoothScroller;
    }

    @Override
    public final RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public final void setScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        scrollListener = onScrollListener;
    }

    @Override
    @StringRes
    public int getEmptyMessageRes() {
        return R.string.no_results;
    }

    @Override
    public int getLayoutRes() {
        // hasRefreshButton is false here, so fragment_list is the default; a subclass returning
        // true gets the layout with a refresh button.
        return hasRefreshButton() ? R.layout.fragment_list_with_refresh_button : R.layout.fragment_list;
    }

    @Override
    public final Fragment getFragment() {
        return this;
    }

    @Override
    public void refreshView() {
        updateEmptyState();
    }

    /** Shows or hides the empty state; subclasses may add conditions. */
    public void updateEmptyState() {
        updateEmptyStateVisibility(true);
    }

    /** The empty state shows when show is true and the list is empty and not loading. */
    public void updateEmptyStateVisibility(boolean show) {
        View empty = getEmptyView();
        // Besides show, isEmptyStateEnabled must hold. Any failing condition gives GONE, not
        // INVISIBLE, so the hidden view takes no space; with no such view in the layout nothing
        // happens.
        if (empty != null)
            empty.setVisibility(show && !isLoading() && isEmptyStateEnabled() && isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public List<T> getItemsCopy() {
        // A new ArrayList holding the same element references, so later adds or removes on items
        // do not reach the copy.
        return new ArrayList<>(items);
    }

    @Override
    public int getSavedScrollPosition() {
        return Recycler.DefaultImpls.getSavedScrollPosition(this);
    }

    @Override
    public View getEmptyView() {
        // The empty view is whatever has id bRefresh, cast to Button and found through the view
        // cache.
        return (Button) findViewByIdCached(R.id.bRefresh);
    }

    public View getScrollTarget() {
        // Falls back to the fragment's root view when the recycler is not reported as scrollable.
        return FragmentUtils.hasScrollableRecycler(this) ? getRecyclerView() : getView();
    }

    public final boolean isUpdateBlocked() {
        return isLayoutBusy();
    }

    @Override
    public RecyclerView getRecyclerView() {
        return (RecyclerView) findViewByIdCached(R.id.rv);
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return (SwipeRefreshLayout) findViewByIdCached(R.id.srl);
    }

    @Override
    public String getItemKey(int n) {
        return null;
    }

    @Override
    public final List<T> getItems() {
        return items;
    }

    @Override
    public int getPlaceholderCount() {
        return R.layout.item_empty;
    }

    @Override
    public void setAdapter2(RecyclerView.Adapter<?> adapter) {
        Recycler.DefaultImpls.setAdapter2(this, adapter);
    }

    @Override
    public void setLayoutManager2(RecyclerView.LayoutManager layoutManager) {
        Recycler.DefaultImpls.setLayoutManager2(this, layoutManager);
    }

    @Override
    public RecyclerView.LayoutManager getLayoutManager2() {
        return Recycler.DefaultImpls.getLayoutManager2(this);
    }

    @Override
    public RecyclerView.Adapter<?> getAdapter3() {
        return Recycler.DefaultImpls.getAdapter3(this);
    }

    public void setMaxRecycledViews(int viewType, int max) {
        // Precondition: the view must already hold the list, as getRecyclerView is used here
        // without a null check.
        getRecyclerView().getRecycledViewPool().setMaxRecycledViews(viewType, max);
    }

    /** Lets the pool keep 20 recycled views of viewType instead of its default 5. */
    public void configureViewType(int viewType) {
        setMaxRecycledViews(viewType, 20);
    }

    /**
     * View types whose rows span a full grid row, read by isFullSpanAt. Adding a type twice has no
     * extra effect, and nothing here removes types.
     */
    private final java.util.Set<Integer> fullSpanViewTypes = new java.util.HashSet<>();

    /** Makes the items of viewType span the full row of a grid. */
    public void setItemSpan(int viewType) {
        // Takes effect through isFullSpanAt, for rows whose adapter view type matches.
        fullSpanViewTypes.add(viewType);
    }

    /** A view above the list, or null; subclasses give theirs. */
    public View getHeaderView() {
        return null;
    }

    /** Whether the list is shown as a grid; subclasses that can be grids say so. */
    public boolean isGrid() {
        return false;
    }

    /** Whether the screen is wide: in landscape. */
    public boolean isWide() {
        return isLandscape();
    }

    /** Whether the layout has a pull-to-refresh container. */
    public boolean getSwipeRefreshEnabled() {
        return getSwipeRefreshLayout() != null;
    }

    /** Pull to refresh reloads the list. */
    public void initSwipeRefresh() {
        SwipeRefreshLayout layout = getSwipeRefreshLayout();
        if (layout != null) {
            layout.setEnabled(true);
            layout.setOnRefreshListener(this);
        }
    }

    /** Shows the empty state (emptyMessageRes) when there are no items. */
    public void showEmptyMessage() {
        View empty = getEmptyView();
        if (empty != null)
            empty.setVisibility(isEmpty() && isEmptyStateEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemViewType(int n) {
        return 0;
    }

    @Override
    public float getItemElevation(View v) {
        return Recycler.DefaultImpls.getItemElevation(this, v);
    }

    public int getItemHeight(int i) {
        // -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT, so rows wrap their content by
        // default.
        return -2;
    }

    public int getItemDimension(int i) {
        return Dimensions.screenDimension(getActivity2());
    }

    public int getSpanSize(int i) {
        // Delegates to getItemSpan, which returns 1 here, so each row takes one span unless a
        // subclass changes it.
        return getItemSpan(i);
    }

    @Override
    public boolean isFullSpanAt(int n) {
        RecyclerView.Adapter<?> adapter = getAdapter3();
        // The range check keeps getItemViewType from being asked about positions outside the
        // adapter: with 5 rows, n = -1 or n = 5 give false without a lookup. With no adapter the
        // answer is false.
        return adapter != null && n >= 0 && n < adapter.getItemCount() && fullSpanViewTypes.contains(adapter.getItemViewType(n));
    }

    @Override
    public int getSpanCount() {
        return 1;
    }

    @Override
    public int getSpanOffset(int i) {
        return -1;
    }

    public void bindItemView(View v, int i) {
    }

    @Override
    public void setFullSpan(View v, boolean b) {
        Recycler.DefaultImpls.setFullSpan(this, v, b);
    }

    public void setViewMargin(View v, int n) {
    }

    @Override
    public void fixOutOfBoundsViewMargin(View view) {
        Recycler.DefaultImpls.fixOutOfBoundsViewMargin(this, view);
    }

    public void cancelImage(ImageView view) {
        cancelImageLoading(view);
    }

    public String getTag2() {
        return "";
    }

    public boolean hasCachedData(String s) {
        // A stored time of 0 or less counts as nothing cached, which is what invalidate writes; a
        // positive time must also not be expired.
        return getCacheTime(s) > 0 && !isCacheExpired(s);
    }

    @Override
    public long getCacheTime(String s) {
        return Recycler.DefaultImpls.getCacheTime(this, s);
    }

    @Override
    public void putCacheTime(String s, long n) {
        Recycler.DefaultImpls.putCacheTime(this, s, n);
    }

    @Override
    public final void setCacheTime(long n) {
    }

    @Override
    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    @Override
    public boolean isFullyLoaded() {
        return !isLoading();
    }

    @Override
    public boolean isStaggered() {
        return false;
    }

    // Converts between positions in the item list and in the adapter, which may hold leading rows
    @Override
    public int toDataPosition(int adapterPosition) {
        // Example with 1 header, 0 footers and a header row: adapter position 2 maps to data
        // position 0. Footer rows are subtracted as well.
        return adapterPosition - getHeaderCount() - getFooterCount() - (getHasHeader() ? 1 : 0);
    }

    @Override
    public int toAdapterPosition(int dataPosition) {
        int offsetPosition = getHeaderCount() + getFooterCount() + dataPosition;
        // Inverse of toDataPosition: with the same counts, data position 0 maps back to adapter
        // position 2.
        return (getHasHeader() ? 1 : 0) + offsetPosition;
    }

    @Override
    public int getFooterCount() {
        return 0;
    }

    @Override
    public int getHeaderCount() {
        return 0;
    }

    public int getPageSize() {
        // 20 until setPageSize stores another value.
        return pageSize;
    }

    @Override
    public boolean isErrorState() {
        return false;
    }

    @Override
    public boolean getHasHeader() {
        return false;
    }

    public boolean hasRefreshButton() {
        return false;
    }

    @Dimension
    public int getItemSpacing() {
        return 0;
    }

    @Override
    public boolean isRecycleEnabled() {
        return false;
    }

    @Override
    public boolean isPositionVisible(int n) {
        return false;
    }

    @Override
    public boolean getHasPendingRefresh() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean getShouldNotifyData() {
        return true;
    }

    @Override
    public String getDefaultCacheKey() {
        String name = getScreenName();
        // Without a screen name the simple class name is the key, so unnamed instances of one
        // class share cached times.
        return name == null ? getClass().getSimpleName() : name;
    }

    @Override
    public boolean isCacheDisabled() {
        return false;
    }

    @Override
    public boolean isScrollListenerNeeded() {
        return true;
    }

    public boolean isItemSelectable(T item) {
        return false;
    }

    public boolean isItemSelectableAt(int position) {
        // position is an index into items, not an adapter position; outside its range the list's
        // get throws IndexOutOfBoundsException.
        return isItemSelectable(getItems().get(position));
    }

    @Override
    public boolean isSignInFlowStarted() {
        return false;
    }

    public boolean isReportable() {
        return true;
    }

    public int getVisibleCount() {
        // Example: first 3 and last 7 give 5 rows. Math.max clamps a negative span, such as first
        // 5 and last 2, to 0.
        return Math.max(0, getLastVisiblePosition() - getFirstVisiblePosition() + 1);
    }

    public int getTotalItemCount() {
        RecyclerView.Adapter<?> adapter = getAdapter3();
        // Counts the adapter's rows, header and footer rows included, not just items.
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Override
    public int getFirstVisiblePosition() {
        return Recycler.DefaultImpls.getFirstVisiblePosition(this);
    }

    @Override
    public int getLastVisiblePosition() {
        return Recycler.DefaultImpls.getLastVisiblePosition(this);
    }

    public void add(int position, T t) {
        // The list changes before the notification, so the adapter already sees the new size when
        // told about it.
        getItems().add(position, t);
        notifyItemAddedAt(position);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void insertItems(int n, Collection<? extends T> collection) {
        Recycler.DefaultImpls.insertItems(this, n, collection);
        // The hook runs after the default insertion and receives the same collection cast to T;
        // the cast is unchecked.
        onItemsChanged(n, (Collection<T>) collection);
    }

    /** Called after items were inserted at position. */
    public void onItemsChanged(int position, Collection<T> items) {
    }

    @Override
    public void setItems(Collection<? extends T> collection) {
        Recycler.DefaultImpls.setItems(this, collection);
    }

    public void scrollToBottom() {
        RecyclerView list = getRecyclerView();
        if (list != null)
            list.smoothScrollToPosition(Math.max(0, toAdapterPosition(CollectionsKt.getLastIndex(items))));
    }

    @Override
    public RecyclerView.Adapter<RecyclerViewHolder<T>> createAdapter() {
        return new RecyclerAdapter<>(this);
    }

    public AbstractItemHolder createEmptyHolder(View v, int viewType) {
        return new EmptyStateHolder(v);
    }

    public RecyclerDecoration<?> createDecorator() {
        return new RecyclerDecoration<>(this);
    }

    @Override
    public RecyclerViewHolder createViewHolder(View v, int n) {
        return createEmptyHolder(v, n);
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void notifyDataChanged() {
        Recycler.DefaultImpls.notifyDataChanged(this);
    }

    @Override
    public void notifyItemAddedAt(int n) {
        Recycler.DefaultImpls.notifyItemAddedAt(this, n);
    }

    @Override
    public void notifyItemRemoved(int n) {
        Recycler.DefaultImpls.notifyItemRemoved(this, n);
    }

    public void notifyItemRangeInserted(int toAdapterPosition, int itemCount) {
        RecyclerView.Adapter<?> adapter = getAdapter3();
        if (adapter != null)
            adapter.notifyItemRangeInserted(toAdapterPosition, itemCount);
    }

    public void notifyRangeChanged(int toAdapterPosition, int itemCount) {
        // Only the start is translated to an adapter position; itemCount passes through unchanged.
        Recycler.DefaultImpls.notifyRangeChanged(this, toAdapterPosition(toAdapterPosition), itemCount);
    }

    public void requestLayoutIfLaidOut() {
        // Skipped while isLayoutBusy reports a busy layout or before the list's first layout.
        // getRecyclerView must not return null here.
        if (!isUpdateBlocked() && getRecyclerView().isLaidOut())
            getRecyclerView().requestLayout();
    }

    @Override
    public void notifyMoved(int fromPosition, int toPosition) {
        // Takes data positions and translates both, whereas moveItem takes adapter positions as
        // they are.
        moveItem(toAdapterPosition(fromPosition), toAdapterPosition(toPosition));
    }

    public void moveItem(int fromPosition, int toPosition) {
        RecyclerView.Adapter<?> adapter = getAdapter3();
        if (adapter != null)
            adapter.notifyItemMoved(fromPosition, toPosition);
    }

    public void moveItem2(int fromPosition, int toPosition) {
        // Remove, then insert: for [a, b, c] moving 0 to 2, removal leaves [b, c] and insertion at
        // 2 gives [b, c, a]. toPosition is thus an index into the shortened list, so it may be at
        // most size - 1.
        getItems().add(toPosition, getItems().remove(fromPosition));
        notifyMoved(fromPosition, toPosition);
    }

    @Override
    public T set(int position, T element) {
        // The old element is returned after the change is notified at the item's adapter position
        // and the list scrolls to it.
        T value = getItems().set(position, element);
        notifyItemChanged(toAdapterPosition(position));
        scrollTo(position);
        return value;
    }

    public void scrollToPositionWithOffset(int toAdapterPosition, Integer offset) {
        scrollToPositionWithOffset2(toAdapterPosition, offset);
    }

    public void configureRecycler(Function1<? super RecyclerView, Unit> configure) {
        RecyclerView list = getRecyclerView();
        if (list != null)
            configure.invoke(list);
    }

    @Override
    public void scrollTo(int position) {
        // Example: scrollToItem on an item not in the list passes indexOf's -1 here; with no
        // leading rows that stays -1 and scrollToAdapterPosition clamps it to 0, the top.
        scrollToAdapterPosition(toAdapterPosition(position));
    }

    public void scrollToAdapterPosition(int position) {
        RecyclerView list = getRecyclerView();
        if (list != null)
            list.scrollToPosition(Math.max(0, position));
    }

    public void scrollToItem(T item) {
        scrollTo(getItems().indexOf(item));
    }

    @Override
    public T remove(int index) {
        return Recycler.DefaultImpls.remove(this, index);
    }

    @Override
    public T remove(T o) {
        // The first item equal to o by equals is removed; its index goes to remove(int) as found.
        return remove(getItems().indexOf(o));
    }

    @Override
    public List<T> removeAll(Function1<? super T, Boolean> predicate) {
        return Recycler.DefaultImpls.removeAll(this, predicate);
    }

    @Override
    public final void close() {
        super.close();
    }

    public final void invalidate() {
        // Writing 0 makes hasCachedData false for the default key, so the next check treats the
        // data as not cached.
        putCacheTime(getDefaultCacheKey(), 0L);
    }

    public final void reload() {
        // Passes null as the reload argument.
        Recycler.DefaultImpls.reload(this, null);
    }

    public void updateViews() {
        Recycler.DefaultImpls.updateViews(this);
    }

    public void setRefreshing(boolean refreshing) {
        SwipeRefreshLayout layout = getSwipeRefreshLayout();
        if (layout != null)
            layout.setRefreshing(refreshing);
    }

    public final void showProgress(boolean show) {
        setProgressVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void refresh() {
        // Same path as a pull-to-refresh: onRefresh, which reloads unless the fragment is
        // detached.
        onRefresh();
    }

    @Override
    public void loadImage(String url, ImageView imageView, Object tag,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super Recycler<T>, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, url, imageView, tag, creatorConfig, callback);
    }

    public <C> void loadImageFor(String url, ImageView imageView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, url, imageView, tag, target, creatorConfig, callback);
    }

    public <C> void loadImageWithProgress(String url, ImageView imageView, View secondaryView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, url, imageView, secondaryView, tag, target, creatorConfig,
                callback);
    }

    public <C> void loadImageWithSignature(String url, ImageView imageView, View secondaryView, long signature,
            Object tag, C target, Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadVideoThumbnail(this, url, imageView, secondaryView, signature, tag, target,
                creatorConfig, callback);
    }

    public <C> void loadFileImage(File file, ImageView imageView, View secondaryView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, file, imageView, secondaryView, tag, target, creatorConfig, callback);
    }

    public <C> void loadResourceImageWithTag(int resourceId, ImageView imageView, View secondaryView, Object tag,
            C target, Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, resourceId, imageView, secondaryView, tag, target, creatorConfig,
                callback);
    }

    public <C> void loadResourceImageFor(int resourceId, ImageView imageView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, resourceId, imageView, tag, target, creatorConfig, callback);
    }

    public void loadResourceImage(int resourceId, ImageView imageView, Object tag,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super Recycler<T>, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, resourceId, imageView, tag, creatorConfig, callback);
    }

    @Override
    public void restoreInstanceState(Bundle bundle) {
        // The saved position wins over the current one; without the key the current value is kept.
        if (bundle != null)
            setScrollPosition(bundle.getInt("scroll_position", getScrollPosition()));
        // The scroll listener is re-attached only when the screen is already shown.
        if (shown) {
            setupScrollListener();
        }
    }

    @Override
    public void setVisibleToUser(boolean b) {
        super.setVisibleToUser(b);
        // Registration happens on each change to visible for a reportable list, not once; a null
        // store skips it.
        if (b && isReportable()) {
            Config.PrefsStore callbacks = Config.INSTANCE.getPrefsStore();
            if (callbacks != null) {
                callbacks.registerRecycler(this);
            }
        }
        // Visibility drives the listener: attached while visible, detached with false when hidden,
        // as onPause does.
        if (b) {
            setupScrollListener();
        } else {
            detachScrollListener(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Guarded by isDetached, as are the other lifecycle overrides below, so their list work is
        // skipped on a detached fragment.
        if (!isDetached()) {
            onConfigurationChangedDefault(newConfig);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!isDetached()) {
            saveScrollPosition(outState);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!isDetached()) {
            Recycler.DefaultImpls.onResume(this);
        }
    }

    @Override
    public void onPause() {
        // The listener is detached before the superclass pauses.
        if (!isDetached()) {
            detachScrollListener(false);
        }
        super.onPause();
    }

    @Override
    public void release() {
        releaseResources();
        super.release();
    }

    @Override
    public void onDestroyView() {
        // Detaches with true, unlike the false used on pause and hide.
        detachScrollListener(true);
        releaseResources();
        super.onDestroyView();
        // The cache is cleared last, after the superclass tears down the view, so the next view
        // starts with empty lookups.
        clearViewCache();
    }

    public View findViewByIdCached(int key) {
        // Misses are not stored: a view missing from the layout is searched again on each call,
        // and null comes back when there is no root view yet.
        View view = viewCache.get(key);
        if (view == null) {
            View recordView = getView();
            if (recordView != null) {
                view = recordView.findViewById(key);
                if (view != null) {
                    viewCache.put(key, view);
                }
            }
        }
        return view;
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void onRefresh() {
        if (!isDetached()) {
            reload();
        }
    }

    // region Recycler members and the hooks subclasses override

    public boolean pendingRefresh;
    /**
     * pendingRefresh and awaitingItems are only stored by their setters in this class.
     */
    public boolean awaitingItems;
    /**
     * Page size until setPageSize replaces it; getPageSize returns it.
     */
    public int pageSize = 20;
    public int startPage;
    /**
     * Built lazily by getDecoration.
     */
    public RecyclerDecoration<?> decoration;

    /** The layout of the items of [viewType]; by default {@link #getItemLayoutRes(int)}. */
    @Override
    public int getLayoutRes(int viewType) {
        return getItemLayoutRes(viewType);
    }

    /** The item layout of [viewType]; subclasses with items override this or getLayoutRes(int). */
    public int getItemLayoutRes(int viewType) {
        return R.layout.item_empty;
    }

    /** The holder of an item row; by default the list's {@link #createViewHolder(View, int)}. */
    @Override
    public RecyclerViewHolder<T> createDefaultViewHolder(View v, int viewType) {
        // Without overrides this reaches createEmptyHolder, so each row becomes an
        // EmptyStateHolder.
        return createViewHolder(v, viewType);
    }

    @Override
    public boolean isItemEnabled(int position) {
        return true;
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public boolean isRefreshDisabled() {
        return !isRefreshEnabled();
    }

    /** Starts loading the items again: {@link #refreshFromNetwork()}. */
    @Override
    public void refresh2() {
        refreshFromNetwork();
    }

    /** Loads fresh items; by default {@link #fetchItems(boolean)} with refresh. */
    public void refreshFromNetwork() {
        fetchItems(true);
    }

    /** Fetches the items; lists with remote data override this. Without, the list is loaded as it is. */
    public void fetchItems(boolean refresh) {
        // markLoaded ends loading and refreshes the view, so the empty state can appear right
        // away.
        markLoaded();
    }

    /** The items shown, which setCachedItems replaces. */
    public Collection<T> getCachedItems() {
        return getItems();
    }

    /** Called with the cached items when they are loaded; they are shown. */
    public void setCachedItems(Collection<? extends T> cachedItems) {
        // A null collection is ignored and the current items stay.
        if (cachedItems != null)
            setItems(cachedItems);
    }

    /** Sets up the layout manager; subclasses adjust it after calling super. */
    public void clearViewHolders() {
        // setupLayoutManager calls this; an override that calls super gets the default setup.
        Recycler.DefaultImpls.setupLayoutManager(this);
    }

    /** True while setupLayoutManager runs clearViewHolders, whose overrides may call it back for the setup itself. */
    private boolean settingUpLayout;

    @Override
    public void setupLayoutManager() {
        // On re-entry, as when an override of clearViewHolders calls setupLayoutManager, the
        // default setup runs directly instead of calling clearViewHolders again, which would loop
        // without end.
        if (settingUpLayout) {
            Recycler.DefaultImpls.setupLayoutManager(this);
            return;
        }
        settingUpLayout = true;
        try {
            clearViewHolders();
        } finally {
            // Reset in finally so a throwing setup does not leave later calls on the re-entry
            // path.
            settingUpLayout = false;
        }
    }

    @Override
    public boolean isItemAccepted(T item) {
        return true;
    }

    @Override
    public void setPendingRefresh(boolean pendingUpdate) {
        pendingRefresh = pendingUpdate;
    }

    @Override
    public void setAwaitingItems(boolean awaiting) {
        awaitingItems = awaiting;
    }

    /** Stops the loading state once the items are in. */
    @Override
    public void markLoaded() {
        // Loading is turned off before refreshView, so the empty state check there sees the list
        // as not loading.
        setLoading2(false);
        refreshView();
    }

    @Override
    public boolean isEmptyStateEnabled() {
        return true;
    }

    @Override
    public int getDefaultScrollPosition() {
        return 0;
    }

    @Override
    public int getColumnIndex(int position) {
        int span = getSpanCount();
        // Example with span 3 and no leading rows: position 7 gives 7 % 3 = 1. Leading rows give
        // negative data positions, clamped to column 0; with span 1, the default, the result is 0.
        return span > 1 ? Math.max(0, toDataPosition(position)) % span : 0;
    }

    @Override
    public int getItemSpan(int position) {
        return 1;
    }

    @Override
    public void setPageSize(int startPage, int pageSize) {
        this.startPage = startPage;
        this.pageSize = pageSize;
    }

    /** The list's scroll listener, made once by {@link #createDecorator()}. */
    @Override
    public RecyclerDecoration<?> getDecoration() {
        if (decoration == null)
            decoration = createDecorator();
        // Created on the first call and reused on later ones.
        return decoration;
    }

    /** A tap on the item at [position]: {@link #setViewMargin(View, int)} by default. */
    @Override
    public void onItemClick(View v, int position) {
        // setViewMargin does nothing here, so taps have no effect unless a subclass overrides one
        // of the two.
        setViewMargin(v, position);
    }

    /** A long press on the item at [position]: {@link #bindItemView(View, int)} by default. */
    @Override
    public void onItemLongClick(View v, int position) {
        // bindItemView is empty here, so long presses likewise have no effect by default.
        bindItemView(v, position);
    }

    /** Sets up the list once the view exists (adapter, layout manager, scroll position). */
    @Override
    public void onViewCreated(Bundle savedInstanceState) {
        Recycler.DefaultImpls.onViewCreated(this, savedInstanceState);
    }

    public RecyclerView.LayoutManager getLayoutManagerSafe() {
        return getLayoutManager2();
    }

    public boolean isAttachedSafe() {
        // True only when added, not detached and holding a root view.
        return isAdded() && !isDetached() && getView() != null;
    }

    /** Shows the items again as they are. */
    public void refreshItems() {
        // Notifies the adapter before refreshView updates the empty state.
        notifyDataChanged();
        refreshView();
    }

    /** A refresh ended: the loading state is cleared, as the default clearLoading does (an override may end in this). */
    public void onRefreshFinished() {
        Recycler.DefaultImpls.clearLoading(this);
    }

    public void clearItems() {
        getItems().clear();
        notifyDataChanged();
        // After clearing, the empty state appears if the list is not loading.
        refreshView();
    }

    /** Shows the cached items (see {@link #getItemsCopy()}). */
    public void refreshFromCache() {
        // A snapshot is passed rather than items itself, so the argument stays unchanged whatever
        // setItems does with the backing list.
        setItems(getItemsCopy());
        refreshView();
    }

    /** Rebuilds the list from the data held, {@link #getItemsCopy()}. */
    public void reloadData() {
        refreshFromCache();
    }

    public void addItemsDefault(Collection<? extends T> newItems) {
        addItems(newItems);
    }

    /** Records now as the time the items under [key] were cached. */
    public void putCacheTimeDefault(String key) {
        // Milliseconds since the epoch, a positive time, so hasCachedData treats the entry as
        // cached until it expires.
        putCacheTime(key, System.currentTimeMillis());
    }

    public void showLoadError() {
        // Shows a toast with a generic retry message through the fragment's activity;
        // showNetworkError does the same with a connection message.
        com.dorderio.core.util.ToasterKt.iToastRes(getActivity(), R.string.something_went_wrong_please_try_again);
    }

    public void showNetworkError() {
        com.dorderio.core.util.ToasterKt.iToastRes(getActivity(), R.string.please_check_your_connection);
    }

    // endregion

    // region Generated: the Recycler defaults, delegated

    @Override
    public void reloadItems(java.lang.Object a0) { Recycler.DefaultImpls.reloadItems(this, a0); }

    @Override
    public androidx.recyclerview.widget.RecyclerView.LayoutManager getLayoutManager() { return Recycler.DefaultImpls.getLayoutManager(this); }

    @Override
    public int getSpanCountOrDefault() { return Recycler.DefaultImpls.getSpanCountOrDefault(this); }

    @Override
    public void reload(java.lang.Object a0) { Recycler.DefaultImpls.reload(this, a0); }

    @Override
    public void setupItemMargins(android.view.View a0) { Recycler.DefaultImpls.setupItemMargins(this, a0); }

    /**
     * Same arithmetic as toDataPosition, written out inline.
     */
    @Override
    public int getSpanIndexOf(int a0) { return a0 - getHeaderCount() - getFooterCount() - (getHasHeader() ? 1 : 0); }

    @Override
    public void onConfigurationChangedDefault(android.content.res.Configuration a0) { Recycler.DefaultImpls.onConfigurationChangedDefault(this, a0); }

    @Override
    public void releaseResources() { Recycler.DefaultImpls.releaseResources(this); }

    @Override
    public boolean canRefresh() { return Recycler.DefaultImpls.canRefresh(this); }

    @Override
    public void restoreLayout(boolean a0) { Recycler.DefaultImpls.restoreLayout(this, a0); }

    @Override
    public void reset() { Recycler.DefaultImpls.reset(this); }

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
    public void scrollToPositionWithOffset2(int a0, java.lang.Integer a1) { Recycler.DefaultImpls.scrollToPositionWithOffset2(this, a0, a1); }

    @Override
    public int getFirstCompletelyVisiblePosition() { return Recycler.DefaultImpls.getFirstCompletelyVisiblePosition(this); }

    @Override
    public int getLastCompletelyVisiblePosition() { return Recycler.DefaultImpls.getLastCompletelyVisiblePosition(this); }

    @Override
    public int getCurrentPosition() { return Recycler.DefaultImpls.getCurrentPosition(this); }

    @Override
    public int getDefaultItemHeight() { return Recycler.DefaultImpls.getDefaultItemHeight(this); }

    /**
     * Called from onSaveInstanceState when the fragment is not detached; restoreInstanceState
     * reads the position back from the bundle.
     */
    @Override
    public java.lang.Throwable saveScrollPosition(android.os.Bundle a0) { return Recycler.DefaultImpls.saveScrollPosition(this, a0); }

    @Override
    public <C> void loadImage(int a0, android.widget.ImageView a1, android.view.View a2, java.lang.Object a3, C a4, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a5, kotlin.jvm.functions.Function2<? super C, ? super java.lang.Boolean, kotlin.Unit> a6) { Recycler.DefaultImpls.loadImage(this, a0, a1, a2, a3, a4, a5, a6); }

    @Override
    public void loadImage(int a0, android.widget.ImageView a1, java.lang.Object a2, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a3, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super java.lang.Boolean, kotlin.Unit> a4) { Recycler.DefaultImpls.loadImage(this, a0, a1, a2, a3, a4); }

    @Override
    public <C> void loadImage(int a0, android.widget.ImageView a1, java.lang.Object a2, C a3, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a4, kotlin.jvm.functions.Function2<? super C, ? super java.lang.Boolean, kotlin.Unit> a5) { Recycler.DefaultImpls.loadImage(this, a0, a1, a2, a3, a4, a5); }

    @Override
    public <C> void loadImage(java.io.File a0, android.widget.ImageView a1, android.view.View a2, java.lang.Object a3, C a4, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a5, kotlin.jvm.functions.Function2<? super C, ? super java.lang.Boolean, kotlin.Unit> a6) { Recycler.DefaultImpls.loadImage(this, a0, a1, a2, a3, a4, a5, a6); }

    @Override
    public <C> void loadImage(java.lang.String a0, android.widget.ImageView a1, android.view.View a2, java.lang.Object a3, C a4, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a5, kotlin.jvm.functions.Function2<? super C, ? super java.lang.Boolean, kotlin.Unit> a6) { Recycler.DefaultImpls.loadImage(this, a0, a1, a2, a3, a4, a5, a6); }

    @Override
    public <C> void loadImage(java.lang.String a0, android.widget.ImageView a1, java.lang.Object a2, C a3, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a4, kotlin.jvm.functions.Function2<? super C, ? super java.lang.Boolean, kotlin.Unit> a5) { Recycler.DefaultImpls.loadImage(this, a0, a1, a2, a3, a4, a5); }

    @Override
    public <C> void loadVideoThumbnail(java.lang.String a0, android.widget.ImageView a1, android.view.View a2, long a3, java.lang.Object a4, C a5, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a6, kotlin.jvm.functions.Function2<? super C, ? super java.lang.Boolean, kotlin.Unit> a7) { Recycler.DefaultImpls.loadVideoThumbnail(this, a0, a1, a2, a3, a4, a5, a6, a7); }

    @Override
    public void cancelImageLoading(android.widget.ImageView a0) { Recycler.DefaultImpls.cancelImageLoading(this, a0); }

    @Override
    public void notifyItemRangeAdded(int a0, int a1) { Recycler.DefaultImpls.notifyItemRangeAdded(this, a0, a1); }

    @Override
    public void notifyItemChanged(int a0) { Recycler.DefaultImpls.notifyItemChanged(this, a0); }

    // endregion
}
