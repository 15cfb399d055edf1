/*
 * Base fragment for list screens shown through DialogScreenFragment. It owns the item list, a view
 * lookup cache and the loading and paging flags, and it implements Recycler mostly by forwarding
 * to Recycler.DefaultImpls with itself as the receiver. Subclasses supply layouts, item layouts,
 * view holders and fetchItems; by default getSpanCount is 1 and rows use EmptyStateViewHolder.
 * initContent runs the shared onViewCreated setup and attaches a DividerScrollListener. onPause
 * and onDestroyView detach that listener, and the lifecycle callbacks skip list work when
 * inflationFailed is set. toAdapterPosition and toDataPosition convert between item positions and
 * adapter positions, which differ by the header and footer counts.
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
import app.recycler.decor.RecyclerDecoration;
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

public abstract class RecyclerListFragment<T> extends DialogScreenFragment implements Recycler<T> {
    /**
     * Has no value until setScroller runs; getSmoothScroller throws
     * UninitializedPropertyAccessException while it is null.
     */
    public RecyclerView.SmoothScroller smoothScroller;
    public GridLayoutManager.SpanSizeLookup spanSizeLookup;
    /**
     * Set by setPendingRefresh and read by hasPendingRefresh and getHasPendingRefresh. Nothing
     * else here changes it.
     */
    public boolean loadingMore;
    /**
     * The loading flag. setLoading and setRefreshPending write it; isLoading and isRefreshDisabled
     * read it.
     */
    public boolean refreshing;
    public RecyclerView.OnScrollListener scrollListener;
    /**
     * Id-to-view cache filled by findCachedView and emptied by clearViews at the end of
     * onDestroyView.
     */
    public Map<Integer, View> viewsById;
    /**
     * The one backing list. getItems returns this same instance, so changes made through it must
     * be followed by a notify call; getItemsCopy returns a separate copy.
     */
    public final List<T> items = new ArrayList<>();
    /**
     * -1 until setScrollPosition stores a position; getScrollPosition returns it unchanged.
     */
    public int selectedPosition = -1;

    public RecyclerListFragment() {
        viewsById = new LinkedHashMap<>();
    }

    @Override
    public final void setScrollPosition(int i) {
        selectedPosition = i;
    }

    /**
     * These loadImageFrom wrappers call Recycler.DefaultImpls directly rather than this class's
     * loadImage overloads, so a subclass that overrides loadImage does not change what the
     * wrappers do.
     */
    public <C> void loadImageFromUrlWithProgress(String url, ImageView imageView, View progressView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, url, imageView, progressView, tag, target, modifier, callback);
    }

    @Override
    public void insertItems(int i, Collection<? extends T> collection) {
        Recycler.DefaultImpls.insertItems(this, i, collection);
    }

    public <C> void loadImageFromResForTarget(int resId, ImageView imageView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, resId, imageView, tag, target, modifier, callback);
    }

    @Override
    public boolean isLoading() {
        // Returns true between setLoading(true) and setLoading(false) or markLoaded.
        return refreshing;
    }

    public void showLoading(boolean show) {
        // setProgress receives a visibility constant, View.VISIBLE or View.GONE.
        setProgress(show ? View.VISIBLE : View.GONE);
    }

    public void setMaxRecycledViews(int viewType, int max) {
        getRecyclerView().getRecycledViewPool().setMaxRecycledViews(viewType, max);
    }

    public boolean isItemDisabled(int i) {
        // ArrayList.get throws IndexOutOfBoundsException for i outside 0 to size-1. For any valid
        // index the method returns false.
        getItems().get(i);
        return false;
    }

    @Override
    public void onItemClick(View v, int i) {
        // Taps are forwarded to setViewMargin, which subclasses override to handle item clicks.
        setViewMargin(v, i);
    }

    /** The item-tap handler of subclasses; onItemClick calls it. */
    public void setViewMargin(View v, int i) {
    }

    @Override
    public final boolean isRefreshDisabled() {
        // Same flag as isLoading, so a refresh is reported as disabled while loading is in
        // progress.
        return refreshing;
    }

    public void notifyAdapterItemMoved(int from, int to) {
        // The notifyAdapter methods do nothing when no adapter is set yet. They expect adapter
        // positions, not item positions.
        RecyclerView.Adapter<?> adapter = getAdapter3();
        if (adapter != null)
            adapter.notifyItemMoved(from, to);
    }

    @Override
    public boolean getHasHeader() {
        return false;
    }

    public void setLayoutManager(RecyclerView.LayoutManager manager) {
        setLayoutManager2(manager);
    }

    @Override
    public void setItems(Collection<? extends T> collection) {
        Recycler.DefaultImpls.setItems(this, collection);
    }

    @Override
    public final void setScroller(RecyclerView.SmoothScroller scroller) {
        smoothScroller = scroller;
    }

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

    public SwipeRefreshLayout getRefreshLayout() {
        return (SwipeRefreshLayout) findCachedView(R.id.srl);
    }

    // Adapter position -> item position, skipping header rows
    @Override
    public final int toDataPosition(int i) {
        // The inverse of toAdapterPosition. For example, with 2 header rows, no footers and
        // getHasHeader true, adapter position 5 becomes 5-2-0-1 = 2. With the defaults here all
        // counts are 0, so positions map to themselves.
        return i - getHeaderCount() - getFooterCount() - (getHasHeader() ? 1 : 0);
    }

    public int getSpanSize(int i) {
        return getItemSpan(i);
    }

    @Override
    public RecyclerView getRecyclerView() {
        RecyclerView view = (RecyclerView) findCachedView(R.id.rv);
        return view;
    }

    public void loadImageFromRes(int resId, ImageView imageView, Object tag, Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier,
            Function2<? super Recycler<T>, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, resId, imageView, tag, modifier, callback);
    }

    public boolean hasCachedData(String key) {
        // True only when a cache time above 0 was stored for the key and it has not expired. A key
        // with no stored time (0) gives false.
        return getCacheTime(key) > 0 && !isCacheExpired(key);
    }

    @Override
    public final void refresh2() {
        // With the default fetchItems this goes straight to markLoaded, which clears the loading
        // state and updates the empty view.
        fetchItems(true);
    }

    public final boolean hasPendingRefresh() {
        return loadingMore;
    }

    // Item position -> adapter position, accounting for header rows
    @Override
    public final int toAdapterPosition(int i) {
        // For example, item 2 with 2 header rows, no footers and getHasHeader true gives 2+2+0 =
        // 4, then 4+1 = 5.
        int position = getHeaderCount() + getFooterCount() + i;
        return (getHasHeader() ? 1 : 0) + position;
    }

    public void notifyAdapterItemChanged(int i) {
        RecyclerView.Adapter<?> adapter = getAdapter3();
        if (adapter != null)
            adapter.notifyItemChanged(i);
    }

    public final void setRefreshPending(boolean enable) {
        // Writes the same field as setLoading but skips the Recycler.DefaultImpls.setLoading2
        // step.
        refreshing = enable;
    }

    public final boolean isUpdateBlocked() {
        return isLayoutBusy();
    }

    public void notifyItemInserted(int i) {
        RecyclerView.Adapter<?> adapter = getAdapter3();
        if (adapter != null)
            adapter.notifyItemInserted(i);
    }

    public void setAdapter(RecyclerView.Adapter<?> adapter) {
        setAdapter2(adapter);
    }

    public void scrollToPosition(int i, Integer offset) {
        scrollToPositionWithOffset2(i, offset);
    }

    public void updateViews() {
        Recycler.DefaultImpls.updateViews(this);
    }

    public int getAvailableWidth(int i) {
        // The position argument is not used; every item gets the full screen width of the current
        // activity.
        return ResourceHelper.getScreenWidth(activity());
    }

    @Override
    public final RecyclerView.SmoothScroller getSmoothScroller() {
        // The value is read into a local so that the null check and the return see the same
        // reference.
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

    public final void updateEmptyState(boolean show) {
        // Unlike refreshView, the caller decides visibility directly, whatever the loading and
        // empty state.
        View empty = getEmptyView();
        if (empty != null)
            empty.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public RecyclerViewHolder createViewHolder(View v, int i) {
        return new EmptyStateViewHolder(v);
    }

    public <C> void loadImageFromFile(File file, ImageView imageView, View progressView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, file, imageView, progressView, tag, target, modifier, callback);
    }

    @Override
    public int getLastCompletelyVisiblePosition() {
        return Recycler.DefaultImpls.getLastCompletelyVisiblePosition(this);
    }

    @Override
    public int getLayoutRes() {
        // A subclass's own layout wins over the list layouts.
        if (getLayoutId() != 0)
            return getLayoutId();
        // showsRefreshButton returns false here, so plain list screens get fragment_list unless a
        // subclass overrides it.
        return showsRefreshButton() ? R.layout.fragment_list_with_refresh_button : R.layout.fragment_list;
    }

    @Override
    public void add(int i, T t) {
        // The list is changed before the notify call, so the adapter sees the new item when it
        // rebinds.
        getItems().add(i, t);
        notifyItemAddedAt(i);
    }

    @Override
    public boolean isSignInFlowStarted() {
        return false;
    }

    @Override
    public float getItemElevation(View view) {
        return Recycler.DefaultImpls.getItemElevation(this, view);
    }

    public final Activity activity() {
        return getActivity();
    }

    @Override
    public int getPlaceholderCount() {
        // Returns the item_empty layout resource id rather than a count.
        return R.layout.item_empty;
    }

    public void cancelImageRequest(ImageView view) {
        cancelImageLoading(view);
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        // Created without an orientation argument, so LinearLayoutManager lays items out
        // vertically.
        return new androidx.recyclerview.widget.LinearLayoutManager(getActivity());
    }

    @Override
    public final GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return spanSizeLookup;
    }

    @Override
    public final void setSpanSizeLookup(GridLayoutManager.SpanSizeLookup lookup) {
        spanSizeLookup = lookup;
    }

    public List<T> getDefaultItems() {
        // Kotlin's shared empty list is read-only; adding to the returned list from Java throws
        // UnsupportedOperationException.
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

    public void storeCacheTime(String key, long time) {
        putCacheTime(key, time);
    }

    public void notifyItemMoved(int from, int to) {
        // Both item positions are converted to adapter positions before the adapter is told about
        // the move.
        notifyAdapterItemMoved(toAdapterPosition(from), toAdapterPosition(to));
    }

    public RecyclerHelper<?> createHelper() {
        return new RecyclerHelper<>(this);
    }

    @Override
    public boolean isEmpty() {
        // Counts only data items. Header and footer rows do not make the list non-empty.
        return getItems().isEmpty();
    }

    @Override
    public final void setScrollListener(RecyclerView.OnScrollListener listener) {
        scrollListener = listener;
    }

    public <C> void loadImageFromUrlForTarget(String url, ImageView imageView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, url, imageView, tag, target, modifier, callback);
    }

    @Override
    public final void close() {
        // dismissAllowingStateLoss also dismisses after the state has been saved, where a plain
        // dismiss would throw.
        dismissAllowingStateLoss();
    }

    @Override
    @StringRes
    public int getEmptyMessageRes() {
        return R.string.no_results;
    }

    public RecyclerView.Adapter<?> getAdapter() {
        return getAdapter3();
    }

    @Override
    public void onItemLongClick(View v, int i) {
    }

    @Override
    public long getCacheTime(String key) {
        return Recycler.DefaultImpls.getCacheTime(this, key);
    }

    public <C> void loadImageFromUrlCached(String url, ImageView imageView, View progressView, long cacheTime, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        // Forwards to loadVideoThumbnail, passing cacheTime through with the other arguments.
        Recycler.DefaultImpls.loadVideoThumbnail(this, url, imageView, progressView, cacheTime, tag, target, modifier, callback);
    }

    @Override
    public int getLastVisiblePosition() {
        return Recycler.DefaultImpls.getLastVisiblePosition(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // These lifecycle callbacks still call super but skip the Recycler work when the inherited
        // inflationFailed flag is set.
        if (!inflationFailed) {
            onConfigurationChangedDefault(newConfig);
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is detached and resources released while the view still exists. The cache
        // is cleared only after super.onDestroyView, so findCachedView cannot return views of the
        // destroyed layout afterwards.
        detachScrollListener(true);
        releaseResources();
        super.onDestroyView();
        clearViews();
    }

    @Override
    public void onPause() {
        if (!inflationFailed) {
            detachScrollListener(false);
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        if (!inflationFailed) {
            // A swipe refresh follows refresh2 into fetchItems(true).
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
            // Runs after super so the scroll position is written into the same bundle after the
            // parent's state.
            saveScrollPosition(outState);
        }
    }

    @Override
    public RecyclerView.Adapter<RecyclerViewHolder<T>> createAdapter() {
        return new RecyclerAdapter<>(this);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void notifyDataSetChanged() {
        notifyDataChanged();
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
        // Calls DefaultImpls.onViewCreated directly, not this class's onViewCreated, so overriding
        // onViewCreated does not change this step.
        Recycler.DefaultImpls.onViewCreated(this, bundle);
        if (scrollListener == null && FragmentUtils.isRecyclerAvailable(this)) {
            // The listener is created only once per fragment instance and reused when the view is
            // recreated, because the field survives onDestroyView.
            scrollListener = new DividerScrollListener((RecyclerListFragment<Object>) this);
        }
        if (FragmentUtils.isRecyclerAvailable(this)) {
            RecyclerView view = getRecyclerView();
            RecyclerView.OnScrollListener listener = scrollListener;
            // Turns a missing listener into an immediate NullPointerException here instead of
            // passing null to addOnScrollListener.
            Objects.requireNonNull(listener);
            view.addOnScrollListener(listener);
            RecyclerView.OnScrollListener listener1 = scrollListener;
            if (listener1 != null) {
                // Calling onScrolled with zero deltas runs the listener once right away, before
                // the user scrolls.
                listener1.onScrolled(getRecyclerView(), 0, 0);
            }
        }
    }

    @Override
    public T set(int i, T t) {
        // The returned value is the item that was replaced; the notify call converts i to an
        // adapter position through notifyItemChanged.
        T previous = getItems().set(i, t);
        notifyItemChanged(i);
        return previous;
    }

    @Override
    public void notifyItemChanged(int i) {
        notifyAdapterItemChanged(toAdapterPosition(i));
    }

    public int getVisibleCount() {
        // Both ends are inclusive, so first 3 and last 7 give 5. The max keeps the result at 0
        // when last is below first, for example first 0 and last -1.
        return Math.max(0, getLastVisiblePosition() - getFirstVisiblePosition() + 1);
    }

    @Override
    public void setFullSpan(View view, boolean filledFull) {
        Recycler.DefaultImpls.setFullSpan(this, view, filledFull);
    }

    public void loadImageFromUrl(String url, ImageView imageView, Object tag, Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier,
            Function2<? super Recycler<T>, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, url, imageView, tag, modifier, callback);
    }

    @Override
    public final int getScrollPosition() {
        return selectedPosition;
    }

    @Override
    public View getEmptyView() {
        // The empty view is the bRefresh button; it is null when the layout has no such view or
        // the view is not created yet.
        return (Button) findCachedView(R.id.bRefresh);
    }

    @Override
    public final void refreshView() {
        View empty = getEmptyView();
        if (empty != null)
            empty.setVisibility(!isLoading() && isEmptyStateEnabled() && isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public final void setPendingRefresh(boolean enable) {
        loadingMore = enable;
    }

    public void notifyItemRangeChanged(int i, int count) {
        notifyRangeChanged(i, count);
    }

    @Override
    public String getDefaultCacheKey() {
        return getScreenName();
    }

    public <C> void loadImageFromResWithProgress(int resId, ImageView imageView, View progressView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> modifier, Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, resId, imageView, progressView, tag, target, modifier, callback);
    }

    public void withRecyclerView(Function1<? super RecyclerView, Unit> action) {
        RecyclerView list = getRecyclerView();
        // Does nothing when the view is not created yet or the layout has no rv.
        if (list != null)
            action.invoke(list);
    }

    @Override
    public T remove(T t) {
        // Removes the first element equal to t, as List.indexOf matches by equals.
        return remove(getItems().indexOf(t));
    }

    public View findCachedView(int i) {
        Map<Integer, View> map = viewsById;
        // Same caching rule as the overrides in subclasses: found views are stored, and misses are
        // not, so they are searched again on the next call.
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
            // Reached only on a miss; the method returns null then.
            view = null;
        }
        return view;
    }

    public boolean isReversed() {
        return false;
    }

    public boolean showsRefreshButton() {
        return false;
    }

    @Override
    public void clearViews() {
        viewsById.clear();
    }

    public boolean isFullSpanItem(int i) {
        return false;
    }

    public int getItemHeight(int i) {
        // -2 is the value of ViewGroup.LayoutParams.WRAP_CONTENT.
        return -2;
    }

    @Override
    public final void setCacheTime(long time) {}

    @Dimension
    public int getItemMargin() {
        return 0;
    }

    @Override
    public boolean isStaggered() {
        return false;
    }

    public int getExtraPadding() {
        return 0;
    }

    public boolean isHorizontal() {
        return false;
    }

    public boolean isSwipeEnabled() {
        return false;
    }

    public boolean isItemHidden(T t) {
        return false;
    }

    public boolean isSeparator(int i) {
        return false;
    }

    @Override
    public int getSpanCount() {
        return 1;
    }

    public int getItemWidth(int i) {
        // -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT.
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

    public String getItemTitle(int i) {
        return null;
    }

    public int getPageSize() {
        // 20 unless setPageSize has changed it.
        return pageSize;
    }

    @Override
    public int getHeaderCount() {
        return 0;
    }

    public boolean isNested() {
        return false;
    }

    public boolean hasFixedSize() {
        return true;
    }

    public String getTag2() {
        return "";
    }

    public boolean isDragEnabled() {
        return false;
    }

    public boolean isRefreshEnabled() {
        return true;
    }

    public boolean isPagingEnabled() {
        return false;
    }

    /**
     * Inner class, so each holder is tied to its fragment; every constructor passes the fragment
     * to RecyclerViewHolder as the owner.
     */
    public abstract class BaseRecyclerViewHolder extends RecyclerViewHolder<T> {
        public BaseRecyclerViewHolder(View view) {
            // The one-argument form makes rows clickable.
            this(view, true);
        }

        public BaseRecyclerViewHolder(View view, boolean clickable) {
            super(RecyclerListFragment.this, view, clickable);
        }

        // Bit 2 of the mask makes the flag fall back to true
        public BaseRecyclerViewHolder(View view, boolean clickable, int mask) {
            // A mask of 2 gives true even when clickable is false. A mask of 0 passes clickable through.
            super(RecyclerListFragment.this, view, (mask & 2) != 0 ? true : clickable);
        }
    }

    public abstract class PlaceholderViewHolder extends RecyclerListFragment<T>.BaseRecyclerViewHolder {
        public PlaceholderViewHolder(View view) {
            // Placeholder rows are not clickable, and their margins are adjusted through
            // fixOutOfBoundsViewMargin as soon as they are built.
            super(view, false);
            Recycler.DefaultImpls.fixOutOfBoundsViewMargin(RecyclerListFragment.this, view);
        }

        @Override
        public void bindItem(int i, T t) {}
    }

    /**
     * The holder that createViewHolder and the default createDefaultViewHolder return. It binds
     * nothing, and clear removes its text.
     */
    public class EmptyStateViewHolder extends RecyclerListFragment<T>.PlaceholderViewHolder implements EmptyStateView {
        public final TextView emptyText;

        public EmptyStateViewHolder(View view) {
            super(view);
            View findViewById = view.findViewById(R.id.tvEmpty);
            this.emptyText = (TextView) findViewById;
        }

        @Override
        public void onItemSelected(int i) {
            EmptyStateView.DefaultImpls.onItemSelected(this, i);
        }

        @Override
        public void clear() {
            // Setting null text leaves the TextView empty.
            getTextView().setText(null);
        }

        @Override
        public void onRecycled() {
            EmptyStateView.DefaultImpls.onRecycled(this);
        }

        @Override
        public TextView getTextView() {
            return this.emptyText;
        }

        @Override
        public void bindItem(int i, T t) {}
    }

    // region Recycler members and the hooks subclasses override

    public boolean awaitingItems;
    /**
     * Items requested per page, set together with startPage by setPageSize.
     */
    public int pageSize = 20;
    public int startPage;
    public RecyclerDecoration<?> decoration;

    /** Fetches the items; lists with remote data override this. Without, the list is loaded as it is. */
    public void fetchItems(boolean refresh) {
        markLoaded();
    }

    @Override
    public void setLoading2(boolean loading) {
        // Interface calls are routed through setLoading, so a subclass override of
        // setLoading(boolean) also sees them.
        setLoading(loading);
    }

    /** The loading state changes; lists override this and call super. */
    public void setLoading(boolean loading) {
        // refreshing is updated before the delegate runs, so isLoading already returns the new
        // value during that call.
        refreshing = loading;
        Recycler.DefaultImpls.setLoading2(this, loading);
    }

    public void setLoading() {
        setLoading(true);
    }

    /** Called with the cached items when they are loaded; they are shown. */
    public void setCachedItems(Collection<T> cachedItems) {
        // A null collection leaves the current items untouched.
        if (cachedItems != null)
            setItems(cachedItems);
    }

    /** Shows the items again as they are. */
    public void refreshItems() {
        // The adapter is told all data changed first, then the empty view is updated from the
        // current list.
        notifyDataChanged();
        refreshView();
    }

    /** The layout of the items of [viewType]; by default {@link #getItemLayoutRes(int)}. */
    @Override
    public int getLayoutRes(int viewType) {
        return getItemLayoutRes(viewType);
    }

    /** The item layout of [viewType]; subclasses with items override this or getLayoutRes(int). */
    public int getItemLayoutRes(int viewType) {
        return R.layout.item_empty;
    }

    /** The holder of an item row; by default an empty-state row. */
    @Override
    public RecyclerViewHolder<T> createDefaultViewHolder(View v, int viewType) {
        return new EmptyStateViewHolder(v);
    }

    @Override
    public List<T> getItemsCopy() {
        // A snapshot; later changes to items do not appear in it, and changes to the copy do not
        // reach the list.
        return new ArrayList<>(items);
    }

    @Override
    public String getItemKey(int position) {
        return null;
    }

    @Override
    public boolean isPositionVisible(int position) {
        // Inclusive at both ends, using the same first and last values as getVisibleCount.
        return position >= getFirstVisiblePosition() && position <= getLastVisiblePosition();
    }

    @Override
    public boolean isItemEnabled(int position) {
        // Goes through isItemDisabled, so an out-of-range position throws here too.
        return !isItemDisabled(position);
    }

    @Override
    public boolean isScrollListenerNeeded() {
        return true;
    }

    @Override
    public Activity getActivity2() {
        return getActivity();
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    @Override
    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return getRefreshLayout();
    }

    @Override
    public boolean isItemAccepted(T item) {
        return true;
    }

    @Override
    public boolean getHasPendingRefresh() {
        return loadingMore;
    }

    @Override
    public void setAwaitingItems(boolean awaiting) {
        awaitingItems = awaiting;
    }

    @Override
    public boolean getShouldNotifyData() {
        return true;
    }

    @Override
    public boolean isCacheDisabled() {
        return false;
    }

    /** Stops the loading state once the items are in. */
    @Override
    public void markLoaded() {
        // The order matters: refreshView reads isLoading, so clearing the loading state first lets
        // the empty view appear when the list is empty.
        setLoading2(false);
        refreshView();
    }

    @Override
    public boolean isErrorState() {
        return false;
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
    public boolean isFullSpanAt(int position) {
        return isFullSpanItem(position);
    }

    @Override
    public int getFooterCount() {
        return 0;
    }

    @Override
    public int getColumnIndex(int position) {
        int span = getSpanCount();
        // For example, with 3 columns and no headers, position 7 gives 7 % 3 = 1. Negative data
        // positions (header rows) are clamped to 0, and a single-column list always returns 0.
        return span > 1 ? Math.max(0, toDataPosition(position)) % span : 0;
    }

    @Override
    public int getItemSpan(int position) {
        return 1;
    }

    @Override
    public int getSpanOffset(int position) {
        return 0;
    }

    @Override
    public void setPageSize(int startPage, int pageSize) {
        this.startPage = startPage;
        this.pageSize = pageSize;
    }

    @Override
    public boolean isFullyLoaded() {
        // Simply the opposite of isLoading; paging state is not checked.
        return !isLoading();
    }

    /** The list's scroll listener, made once by {@link #createHelper()}. */
    @Override
    public RecyclerDecoration<?> getDecoration() {
        // createHelper builds a new RecyclerHelper on each call, so the field keeps the first one
        // and later calls return the same instance.
        if (decoration == null)
            decoration = createHelper();
        return decoration;
    }

    @Override
    public boolean isRecycleEnabled() {
        return false;
    }

    // endregion

    // region Generated: the Recycler defaults, delegated

    @Override
    public void reloadItems(java.lang.Object a0) { Recycler.DefaultImpls.reloadItems(this, a0); }

    /**
     * The notifyAdapter methods read this and do nothing when it returns null.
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
    public androidx.recyclerview.widget.RecyclerView.LayoutManager getLayoutManager() { return Recycler.DefaultImpls.getLayoutManager(this); }

    @Override
    public int getSavedScrollPosition() { return Recycler.DefaultImpls.getSavedScrollPosition(this); }

    @Override
    public int getSpanCountOrDefault() { return Recycler.DefaultImpls.getSpanCountOrDefault(this); }

    @Override
    public void reload(java.lang.Object a0) { Recycler.DefaultImpls.reload(this, a0); }

    @Override
    public void setupItemMargins(android.view.View a0) { Recycler.DefaultImpls.setupItemMargins(this, a0); }

    @Override
    public int getSpanIndexOf(int a0) { return Recycler.DefaultImpls.getSpanIndexOf(this, a0); }

    /**
     * Reached from onConfigurationChanged only when inflationFailed is not set.
     */
    @Override
    public void onConfigurationChangedDefault(android.content.res.Configuration a0) { Recycler.DefaultImpls.onConfigurationChangedDefault(this, a0); }

    /**
     * Called from onDestroyView before super.onDestroyView runs.
     */
    @Override
    public void releaseResources() { Recycler.DefaultImpls.releaseResources(this); }

    @Override
    public boolean canRefresh() { return Recycler.DefaultImpls.canRefresh(this); }

    /**
     * initContent does not go through this method, so overriding it has no effect on initContent.
     */
    @Override
    public void onViewCreated(android.os.Bundle a0) { Recycler.DefaultImpls.onViewCreated(this, a0); }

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

    /**
     * onPause passes false and onDestroyView passes true.
     */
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
    public void putCacheTime(java.lang.String a0, long a1) { Recycler.DefaultImpls.putCacheTime(this, a0, a1); }

    /**
     * hasCachedData uses this together with getCacheTime.
     */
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

    /**
     * Also reported by isUpdateBlocked.
     */
    @Override
    public boolean isLayoutBusy() { return Recycler.DefaultImpls.isLayoutBusy(this); }

    @Override
    public void scrollTo(int a0) { Recycler.DefaultImpls.scrollTo(this, a0); }

    @Override
    public void scrollToPositionWithOffset2(int a0, java.lang.Integer a1) { Recycler.DefaultImpls.scrollToPositionWithOffset2(this, a0, a1); }

    @Override
    public int getCurrentPosition() { return Recycler.DefaultImpls.getCurrentPosition(this); }

    @Override
    public int getDefaultItemHeight() { return Recycler.DefaultImpls.getDefaultItemHeight(this); }

    @Override
    public void setupLayoutManager() { Recycler.DefaultImpls.setupLayoutManager(this); }

    /**
     * onSaveInstanceState does not use the returned value.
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
    public void loadImage(java.lang.String a0, android.widget.ImageView a1, java.lang.Object a2, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a3, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super java.lang.Boolean, kotlin.Unit> a4) { Recycler.DefaultImpls.loadImage(this, a0, a1, a2, a3, a4); }

    @Override
    public <C> void loadImage(java.lang.String a0, android.widget.ImageView a1, java.lang.Object a2, C a3, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a4, kotlin.jvm.functions.Function2<? super C, ? super java.lang.Boolean, kotlin.Unit> a5) { Recycler.DefaultImpls.loadImage(this, a0, a1, a2, a3, a4, a5); }

    /**
     * Reached from loadImageFromUrlCached as well.
     */
    @Override
    public <C> void loadVideoThumbnail(java.lang.String a0, android.widget.ImageView a1, android.view.View a2, long a3, java.lang.Object a4, C a5, kotlin.jvm.functions.Function2<? super com.dorderio.core.base.recycler.Recycler<T>, ? super com.squareup.picasso.RequestCreator, kotlin.Unit> a6, kotlin.jvm.functions.Function2<? super C, ? super java.lang.Boolean, kotlin.Unit> a7) { Recycler.DefaultImpls.loadVideoThumbnail(this, a0, a1, a2, a3, a4, a5, a6, a7); }

    @Override
    public void cancelImageLoading(android.widget.ImageView a0) { Recycler.DefaultImpls.cancelImageLoading(this, a0); }

    /**
     * notifyDataSetChanged and refreshItems both end here.
     */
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
