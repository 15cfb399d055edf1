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

import app.core.FragmentUtils;
import app.display.ResourceHelper;

import com.dorderio.invitations.R;

import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.base.recycler.RecyclerViewHolder;
import com.dorderio.core.view.Button;
import com.squareup.picasso.RequestCreator;

import app.recycler.decor.EmptyStateView;
import app.recycler.decor.RecyclerAdapter;
import app.recycler.decor.RecyclerHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.Unit;
import kotlin.UninitializedPropertyAccessException;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Implements Recycler mostly by delegating to Recycler.DefaultImpls. This class holds the state
 * those calls read through its accessors: the item list, scroll listener, smooth scroller, span
 * lookup, pending flags and a view cache.
 */
public abstract class RecyclerListFragment<T> extends DialogScreenFragment implements Recycler<T> {
    public RecyclerView.SmoothScroller smoothScroller;
    public GridLayoutManager.SpanSizeLookup spanSizeLookup;
    public boolean loadingMore;
    public boolean refreshing;
    public RecyclerView.OnScrollListener scrollListener;
    public Map<Integer, View> viewsById;
    public final List<T> items = new ArrayList<>();
    /**
     * Stays -1 until setScrollPosition is called.
     */
    public int selectedPosition = -1;

    public RecyclerListFragment() {
        viewsById = new LinkedHashMap<>();
    }

    @Override
    public final void setScrollPosition(int i) {
        selectedPosition = i;
    }

    @Override
    public <C> void loadImageFromUrlWithProgress(String url, ImageView imageView, View progressView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageFromUrlWithProgress(this, url, imageView, progressView, tag, target, modifier, callback);
    }

    @Override
    public void insertItems(int i, Collection<? extends T> collection) {
        Recycler.DefaultImpls.insertItems(this, i, collection);
    }

    @Override
    public <C> void loadImageFromResForTarget(int resId, ImageView imageView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageFromResForTarget(this, resId, imageView, tag, target, modifier, callback);
    }

    @Override
    public boolean isLoading() {
        return Recycler.DefaultImpls.isLoading(this);
    }

    @Override
    public void showLoading(boolean show) {
        Recycler.DefaultImpls.showLoading(this, show);
    }

    @Override
    public void setMaxRecycledViews(int viewType, int max) {
        getRecyclerView().getRecycledViewPool().setMaxRecycledViews(viewType, max);
    }

    @Override
    public boolean isItemDisabled(int i) {
        // The get call still checks bounds: an index outside the item list throws
        // IndexOutOfBoundsException instead of returning false.
        getItems().get(i);
        return false;
    }

    @Override
    public void onItemClick(View v, int i) {
    }

    /**
     * Reads refreshing, the field that setRefreshPending writes. hasPendingRefresh and
     * setPendingRefresh share loadingMore. Keep each getter paired with its setter when changing
     * either.
     */
    @Override
    public final boolean isRefreshDisabled() {
        return refreshing;
    }

    public void notifyAdapterItemMoved(int from, int to) {
        Recycler.DefaultImpls.notifyAdapterItemMoved(this, from, to);
    }

    @Override
    public boolean hasHeader() {
        return Recycler.DefaultImpls.hasHeader(this);
    }

    @Override
    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        Recycler.DefaultImpls.setLayoutManager(this, manager);
    }

    @Override
    public void setItems(Collection<? extends T> collection) {
        Recycler.DefaultImpls.setItems(this, collection);
    }

    @Override
    public final void setScroller(RecyclerView.SmoothScroller scroller) {
        smoothScroller = scroller;
    }

    /**
     * Null while the fragment is not attached to an activity.
     */
    @Override
    public final LayoutInflater getLayoutInflater2() {
        Activity activity = getActivity();
        return activity != null ? activity.getLayoutInflater() : null;
    }

    @Override
    public int getFirstVisiblePosition() {
        return Recycler.DefaultImpls.getFirstVisiblePosition(this);
    }

    @Override
    public final ToolbarActivity getToolbarActivity2() {
        return FragmentUtils.getToolbarActivity(this);
    }

    @Override
    public SwipeRefreshLayout getRefreshLayout() {
        // Null when the current layout has no srl view or no view exists yet.
        return (SwipeRefreshLayout) findCachedView(R.id.srl);
    }

    // Adapter position -> item position, skipping header rows
    @Override
    public final int toDataPosition(int i) {
        // With getHeaderCount() 2 and hasHeader() true, adapter position 5 maps to item 5 - 2 - 1
        // = 2. A negative result means the position is a header row.
        return i - getHeaderCount() - (hasHeader() ? 1 : 0);
    }

    @Override
    public int getSpanSize(int i) {
        return Recycler.DefaultImpls.getSpanSize();
    }

    @Override
    public RecyclerView getRecyclerView() {
        // Null before the view is created or when the layout has no rv view. The cast does not
        // guard against that.
        RecyclerView view = (RecyclerView) findCachedView(R.id.rv);
        return view;
    }

    @Override
    public void loadImageFromRes(int resId, ImageView imageView, Object tag, Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier,
            Function2<? super Recycler<T>, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageFromRes(this, resId, imageView, tag, modifier, callback);
    }

    @Override
    public boolean hasCachedData(String str) {
        return Recycler.DefaultImpls.hasCachedData(this, str);
    }

    @Override
    public final void refresh2() {
        Recycler.DefaultImpls.refresh2(this);
    }

    @Override
    public final boolean hasPendingRefresh() {
        return loadingMore;
    }

    // Item position -> adapter position, accounting for header rows
    @Override
    public final int toAdapterPosition(int i) {
        // With the same headers, item 2 maps to 2 + 2 + 1 = 5. This is the inverse of
        // toDataPosition.
        int position = getHeaderCount() + i;
        return (hasHeader() ? 1 : 0) + position;
    }

    @Override
    public void notifyAdapterItemChanged(int i) {
        Recycler.DefaultImpls.notifyAdapterItemChanged(this, i);
    }

    @Override
    public final void setRefreshPending(boolean enable) {
        refreshing = enable;
    }

    @Override
    public final boolean isUpdateBlocked() {
        return Recycler.DefaultImpls.isUpdateBlocked(this);
    }

    @Override
    public void notifyItemInserted(int i) {
        Recycler.DefaultImpls.notifyItemInserted(this, i);
    }

    @Override
    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        Recycler.DefaultImpls.setAdapter(this, adapter);
    }

    @Override
    public void scrollToPosition(int i, Integer offset) {
        Recycler.DefaultImpls.scrollToPosition(this, i, offset);
    }

    @Override
    public void updateViews() {
        Recycler.DefaultImpls.updateViews(this);
    }

    @Override
    public int getAvailableWidth(int i) {
        // The position is ignored. The result is always the full screen width of activity().
        return ResourceHelper.getScreenWidth(activity());
    }

    @Override
    public final RecyclerView.SmoothScroller getSmoothScroller() {
        // Throws UninitializedPropertyAccessException until setScroller has stored a non-null
        // scroller.
        RecyclerView.SmoothScroller scroller = smoothScroller;
        if (scroller == null) {
            throw new UninitializedPropertyAccessException("scroller");
        }
        return scroller;
    }

    @Override
    public int getFirstCompletelyVisiblePosition() {
        return Recycler.DefaultImpls.getFirstCompletelyVisiblePosition(this);
    }

    @Override
    public final void updateEmptyState(boolean show) {
        Recycler.DefaultImpls.updateEmptyState(this, show);
    }

    @Override
    public RecyclerViewHolder createViewHolder(View v, int i) {
        return new EmptyStateViewHolder(v);
    }

    @Override
    public <C> void loadImageFromFile(File file, ImageView imageView, View progressView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageFromFile(this, file, imageView, null, tag, target, modifier, callback);
    }

    @Override
    public int getLastCompletelyVisiblePosition() {
        return Recycler.DefaultImpls.getLastCompletelyVisiblePosition(this);
    }

    @Override
    public int getLayoutRes() {
        // The refresh-button layout is chosen only when showsRefreshButton returns true, which the
        // default here never does.
        return showsRefreshButton() ? R.layout.fragment_list_with_refresh_button : R.layout.fragment_list;
    }

    @Override
    public void add(int i, T t) {
        Recycler.DefaultImpls.add(this, i, t);
    }

    @Override
    public boolean isSignInFlowStarted() {
        return Recycler.DefaultImpls.isSignInFlowStarted(this);
    }

    @Override
    public float getItemElevation(View view) {
        Recycler.DefaultImpls.getItemElevation(view);
        return 0.0F;
    }

    @Override
    public final Activity activity() {
        return getActivity();
    }

    @Override
    public int getPlaceholderCount() {
        return R.layout.item_empty;
    }

    @Override
    public void cancelImageRequest(ImageView view) {
        Recycler.DefaultImpls.cancelImageRequest(view);
    }

    @Override
    public RecyclerView.LayoutManager createLayoutManager() {
        return Recycler.DefaultImpls.createLayoutManager(this);
    }

    @Override
    public final GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    @Override
    public final void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup lookup) {
        spanSizeLookup = lookup;
    }

    @Override
    public List<T> getDefaultItems() {
        // Empty by default, so a subclass that does not override this starts with no items.
        return EmptyList.INSTANCE;
    }

    @Override
    public final RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    @Override
    public void fixOutOfBoundsViewMargin(View view) {
        Recycler.DefaultImpls.fixOutOfBoundsViewMargin(this, view);
    }

    @Override
    public void storeCacheTime(String key, long time) {
        Recycler.DefaultImpls.storeCacheTime(key, time);
    }

    @Override
    public void notifyItemMoved(int from, int to) {
        // Both positions go through toAdapterPosition. Callers pass item positions, and header
        // rows are added here.
        notifyAdapterItemMoved(toAdapterPosition(from), toAdapterPosition(to));
    }

    @Override
    public RecyclerHelper<?> createHelper() {
        return new RecyclerHelper<>(this);
    }

    @Override
    public boolean isEmpty() {
        return getItems().isEmpty();
    }

    @Override
    public final void setScrollListener(RecyclerView.OnScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public <C> void loadImageFromUrlForTarget(String url, ImageView imageView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageFromUrlForTarget(this, url, imageView, tag, target, modifier, callback);
    }

    @Override
    public final void close() {
        Recycler.DefaultImpls.close(this);
    }

    @Override
    @StringRes
    public int getEmptyMessageRes() {
        return R.string.no_results;
    }

    @Override
    public RecyclerView.Adapter<?> getAdapter() {
        return Recycler.DefaultImpls.getAdapter(this);
    }

    @Override
    public void onItemLongClick(View v, int i) {
    }

    @Override
    public long getCacheTime(String key) {
        return Recycler.DefaultImpls.getCacheTime(key);
    }

    @Override
    public <C> void loadImageFromUrlCached(String url, ImageView imageView, View progressView, long cacheTime, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageFromUrlCached(this, url, imageView, null, cacheTime, tag, target, modifier, callback);
    }

    @Override
    public int getLastVisiblePosition() {
        return Recycler.DefaultImpls.getLastVisiblePosition(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recycler hooks in the lifecycle callbacks below are skipped while inflationFailed is
        // set.
        if (!inflationFailed) {
            Recycler.DefaultImpls.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onDestroyView() {
        // Recycler teardown runs first, while findCachedView can still return the cached views.
        // The cache is cleared last, so a recreated hierarchy is looked up afresh.
        Recycler.DefaultImpls.onDestroyView(this);
        super.onDestroyView();
        clearViews();
    }

    @Override
    public void onPause() {
        if (!inflationFailed) {
            // The recycler pause hook runs before super.onPause. The resume hook runs after
            // super.onResume.
            Recycler.DefaultImpls.onPause(this);
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        if (!inflationFailed) {
            refresh2();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!inflationFailed) {
            Recycler.DefaultImpls.onResume(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!inflationFailed) {
            Recycler.DefaultImpls.onSaveInstanceState(this, outState);
        }
    }

    @Override
    public RecyclerView.Adapter<RecyclerViewHolder<T>> createAdapter() {
        return new RecyclerAdapter<>(this);
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void notifyDataSetChanged() {
        Recycler.DefaultImpls.notifyDataSetChanged(this);
    }

    @Override
    public void notifyItemRemoved(int i) {
        Recycler.DefaultImpls.notifyItemRemoved(this, i);
    }

    @Override
    public T remove(int i) {
        return Recycler.DefaultImpls.remove(this, i);
    }

    @Override
    public List<T> removeAll(Function1<? super T, Boolean> predicate) {
        return Recycler.DefaultImpls.removeAll(this, predicate);
    }

    @Override
    public final List<T> getItems() {
        return items;
    }

    @Override
    public void initContent(Bundle bundle) {
        Recycler.DefaultImpls.initRecycler(this, bundle);
        // A listener already supplied through setScrollListener is kept. A DividerScrollListener
        // is created only when none is set and the recycler is available.
        if (scrollListener == null && FragmentUtils.isRecyclerAvailable(this)) {
            scrollListener = new DividerScrollListener((RecyclerListFragment<Object>) this);
        }
        if (FragmentUtils.isRecyclerAvailable(this)) {
            RecyclerView view = getRecyclerView();
            RecyclerView.OnScrollListener listener = scrollListener;
            Objects.requireNonNull(listener);
            view.addOnScrollListener(listener);
            RecyclerView.OnScrollListener listener1 = scrollListener;
            if (listener1 != null) {
                // A single onScrolled call with zero deltas lets the listener apply its state for
                // the initial position before any real scroll happens.
                listener1.onScrolled(getRecyclerView(), 0, 0);
            }
        }
    }

    @Override
    public T set(int i, T t) {
        // The index is an item position. notifyItemChanged converts it to an adapter position, and
        // the replaced item is returned.
        T previous = getItems().set(i, t);
        notifyItemChanged(i);
        return previous;
    }

    @Override
    public void notifyItemChanged(int i) {
        notifyAdapterItemChanged(toAdapterPosition(i));
    }

    @Override
    public int getVisibleCount() {
        return Recycler.DefaultImpls.getVisibleCount(this);
    }

    @Override
    public void setFullSpan(View view, boolean filledFull) {
        Recycler.DefaultImpls.setFullSpan(view, filledFull);
    }

    @Override
    public void loadImageFromUrl(String url, ImageView imageView, Object tag, Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier,
            Function2<? super Recycler<T>, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageFromUrl(this, url, imageView, tag, modifier, callback);
    }

    @Override
    public final int getScrollPosition() {
        return selectedPosition;
    }

    @Override
    public View getEmptyView() {
        // Null when the current layout has no bRefresh view.
        return (Button) findCachedView(R.id.bRefresh);
    }

    @Override
    public final void refreshView() {
        Recycler.DefaultImpls.refreshView(this);
    }

    @Override
    public final void setPendingRefresh(boolean enable) {
        loadingMore = enable;
    }

    @Override
    public void notifyItemRangeChanged(int i, int count) {
        Recycler.DefaultImpls.notifyItemRangeChanged(this, i, count);
    }

    @Override
    public String getDefaultCacheKey() {
        // Fragments reporting the same screen name get the same default cache key.
        return getScreenName();
    }

    @Override
    public <C> void loadImageFromResWithProgress(int resId, ImageView imageView, View progressView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageFromResWithProgress(this, resId, imageView, null, tag, target, modifier, callback);
    }

    @Override
    public void withRecyclerView(Function1<? super RecyclerView, Unit> action) {
        Recycler.DefaultImpls.withRecyclerView(this, action);
    }

    @Override
    public T remove(T t) {
        // indexOf finds only the first equal item and gives -1 when t is absent. That -1 is passed
        // to remove(int) unchanged.
        return remove(getItems().indexOf(t));
    }

    /**
     * Only found views are cached, so a missing id is searched again on every call. Null is
     * returned before the view exists or after it is destroyed.
     */
    public View findCachedView(int i) {
        Map<Integer, View> map = viewsById;
        View view = map.get(i);
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(i);
                if (view != null) {
                    map.put(i, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    @Override
    public boolean isReversed() {
        return false;
    }

    @Override
    public boolean showsRefreshButton() {
        return false;
    }

    @Override
    public void clearViews() {
        viewsById.clear();
    }

    @Override
    public boolean isFullSpanItem(int i) {
        return false;
    }

    @Override
    public int getItemHeight(int i) {
        return -2;
    }

    /**
     * The value is discarded. Cache times are read per key through getCacheTime.
     */
    @Override
    public final void setCacheTime(long j2) {}

    @Override
    @Dimension
    public int getItemMargin() {
        return 0;
    }

    @Override
    public boolean isStaggered() {
        return false;
    }

    @Override
    public int getExtraPadding() {
        return 0;
    }

    @Override
    public boolean isHorizontal() {
        return false;
    }

    @Override
    public boolean isSwipeEnabled() {
        return false;
    }

    @Override
    public boolean isItemHidden(T t) {
        return false;
    }

    @Override
    public boolean isSeparator(int i) {
        return false;
    }

    @Override
    public int getSpanCount() {
        // A subclass returning more than 1 makes OptionsDialogFragment switch to its grid layouts.
        return 1;
    }

    @Override
    public int getItemWidth(int i) {
        return -1;
    }

    @Override
    public final Fragment getFragment() {
        return this;
    }

    @Override
    public int getItemViewType(int i) {
        return 0;
    }

    @Override
    public String getItemTitle(int i) {
        return null;
    }

    @Override
    public int getPageSize() {
        return -4;
    }

    @Override
    public int getHeaderCount() {
        return 0;
    }

    @Override
    public boolean isNested() {
        return false;
    }

    @Override
    public boolean hasFixedSize() {
        return true;
    }

    @Override
    public String getTag2() {
        return "";
    }

    @Override
    public boolean isDragEnabled() {
        return false;
    }

    @Override
    public boolean isRefreshEnabled() {
        return true;
    }

    @Override
    public boolean isPagingEnabled() {
        return false;
    }

    public abstract class BaseRecyclerViewHolder extends RecyclerViewHolder<T> {
        public BaseRecyclerViewHolder(View view, boolean z) {
            super(RecyclerListFragment.this, view, z);
        }

        // Bit 2 of the mask makes the flag fall back to true
        public BaseRecyclerViewHolder(View view, boolean z, int mask) {
            // A mask of 2 gives true even when z is false. A mask of 0 passes z through.
            super(RecyclerListFragment.this, view, (mask & 2) != 0 ? true : z);
        }
    }

    /**
     * Placeholder rows carry no item, so binding does nothing. The margin fix is applied once,
     * when the view is created, not on each bind.
     */
    public abstract class PlaceholderViewHolder extends RecyclerListFragment<T>.BaseRecyclerViewHolder {
        public PlaceholderViewHolder(View view) {
            super(view, false);
            Recycler.DefaultImpls.fixOutOfBoundsViewMargin(RecyclerListFragment.this, view);
        }

        @Override
        public void bindItem(int i, T t) {}
    }

    public class EmptyStateViewHolder extends RecyclerListFragment<T>.PlaceholderViewHolder implements EmptyStateView {
        public final TextView emptyText;

        public EmptyStateViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvEmpty);
            this.emptyText = (TextView) findViewById;
        }

        @Override
        public void bindEmptyState(int i) {
            // The position is ignored. The empty state does not depend on it.
            EmptyStateView.DefaultImpls.bindEmptyState(this);
        }

        @Override
        public void clearEmptyText() {
            // TextView shows empty text when given null.
            getEmptyTextView().setText(null);
        }

        @Override
        public void refreshEmptyState() {
            EmptyStateView.DefaultImpls.refreshEmptyState(this);
        }

        @Override
        public TextView getEmptyTextView() {
            return this.emptyText;
        }

        @Override
        public void bindItem(int i, T t) {}
    }
}
