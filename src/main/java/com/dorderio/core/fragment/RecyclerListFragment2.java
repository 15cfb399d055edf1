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

/**
 * Base list screen: most Recycler members delegate to Recycler.DefaultImpls with this fragment,
 * and the rest return defaults for subclasses to override.
 */
public abstract class RecyclerListFragment2<T> extends ScreenFragment implements Recycler<T> {

    /**
     * Final and mutated in place; getItems returns this same list, so changes through it are seen
     * by the adapter.
     */
    public final List<T> items = new ArrayList<>();
    public boolean loading;
    public boolean pullToRefresh;

    /**
     * -1 means no scroll position has been stored.
     */
    public int currentIndex = -1;

    public GridLayoutManager.SpanSizeLookup spanSizeLookup;
    public RecyclerView.OnScrollListener scrollListener;
    public RecyclerView.SmoothScroller scroller;

    /**
     * Keyed by view id and holds views of the current view hierarchy only; onDestroyView clears it
     * so views of a destroyed hierarchy are not handed back.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public final void setScrollPosition(int position) {
        // Only stores the position; no scrolling happens here.
        currentIndex = position;
    }

    @Override
    public final int getScrollPosition() {
        return currentIndex;
    }

    public abstract class BaseItemHolder extends RecyclerViewHolder<T> {
        public BaseItemHolder(View view, boolean addBg) {
            super(RecyclerListFragment2.this, view, addBg);
        }
    }

    public abstract class AbstractItemHolder extends BaseItemHolder {
        public AbstractItemHolder(View view) {
            super(view, false);
            // Applied once at construction, so the margin correction is in place before the first
            // bind.
            Recycler.DefaultImpls.fixOutOfBoundsViewMargin(RecyclerListFragment2.this, view);
        }

        @Override
        public void bindItem(int i, T t) {
        }
    }

    public class EmptyStateHolder extends AbstractItemHolder implements EmptyStateView {

        public final TextView textView;

        public EmptyStateHolder(View v) {
            super(v);
            this.textView = (TextView) v.findViewById(R.id.tvEmpty);
        }

        @Override
        public void onItemSelected(int i) {
            EmptyStateView.DefaultImpls.onItemSelected(this);
        }

        @Override
        public void clearText() {
            getTextView().setText(null);
        }

        @Override
        public void onViewDetached() {
            EmptyStateView.DefaultImpls.onViewDetached(this);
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
        // Example: a wide screen in landscape gives 4 columns, and a normal screen in portrait
        // gives 2.
        if (extraWideScreen) {
            return isLandscape() ? 5 : 4;
        } else if (wideScreen) {
            return isLandscape() ? 4 : 3;
        } else {
            return isLandscape() ? 3 : 2;
        }
    }

    @Override
    public final void setLoading2(boolean b) {
        loading = b;
    }

    @Override
    public final boolean isLoading() {
        return loading;
    }

    @Override
    public final void setRefreshPending(boolean isPulled) {
        pullToRefresh = isPulled;
    }

    @Override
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
            // Throws until setScroller has been called, so callers must set a scroller first.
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
        // The layout follows hasRefreshButton, so overriding that also changes the inflated
        // layout.
        return hasRefreshButton() ? R.layout.fragment_list_with_refresh_button : R.layout.fragment_list;
    }

    @Override
    public final Fragment getFragment() {
        return this;
    }

    @Override
    public final void refreshView() {
        Recycler.DefaultImpls.refreshView(this);
    }

    @Override
    public List<T> getItemsCopy() {
        return EmptyList.INSTANCE;
    }

    @Override
    public int getSavedScrollPosition() {
        return Recycler.DefaultImpls.getSavedScrollPosition(this);
    }

    @Override
    public View getEmptyView() {
        // Null while the view is absent or holds no such id; a view with that id that is not a
        // Button throws ClassCastException.
        return (Button) findViewByIdCached(R.id.bRefresh);
    }

    @Override
    public View getScrollTarget() {
        // Scrolls the list itself only when it is scrollable, otherwise the fragment's root view.
        return FragmentUtils.hasScrollableRecycler(this) ? getRecyclerView() : getView();
    }

    @Override
    public final boolean isUpdateBlocked() {
        return Recycler.DefaultImpls.isUpdateBlocked(this);
    }

    @Override
    public RecyclerView getRecyclerView() {
        // Null before the view is created, so callers such as setMaxRecycledViews and
        // requestLayoutIfLaidOut need an existing view.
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

    @Override
    public void setMaxRecycledViews(int viewType, int max) {
        getRecyclerView().getRecycledViewPool().setMaxRecycledViews(viewType, max);
    }

    @Override
    public int getItemViewType(int n) {
        return 0;
    }

    @Override
    public float getItemElevation(View v) {
        Recycler.DefaultImpls.getItemElevation(v);
        return 0.0f;
    }

    @Override
    public int getItemHeight(int i) {
        // -2 equals ViewGroup.LayoutParams.WRAP_CONTENT, so items size to their content.
        return -2;
    }

    @Override
    public int getItemDimension(int i) {
        return Dimensions.screenDimension(getActivity2());
    }

    @Override
    public int getSpanSize(int i) {
        return Recycler.DefaultImpls.getSpanSize();
    }

    @Override
    public boolean isFullSpanAt(int n) {
        return false;
    }

    @Override
    public int getSpanCount() {
        return 1;
    }

    @Override
    public int getSpanOffset(int i) {
        return -1;
    }

    @Override
    public void bindItemView(View v, int i) {
    }

    @Override
    public void setFullSpan(View v, boolean b) {
        Recycler.DefaultImpls.setFullSpan(v, b);
    }

    @Override
    public void setViewMargin(View v, int n) {
    }

    @Override
    public void fixOutOfBoundsViewMargin(View view) {
        Recycler.DefaultImpls.fixOutOfBoundsViewMargin(this, view);
    }

    @Override
    public void cancelImage(ImageView view) {
        Recycler.DefaultImpls.cancelImage(view);
    }

    @Override
    public String getTag2() {
        return "";
    }

    @Override
    public boolean hasCachedData(String s) {
        return Recycler.DefaultImpls.hasCachedData(this, s);
    }

    @Override
    public long getCacheTime(String s) {
        return Recycler.DefaultImpls.getCacheTime(s);
    }

    @Override
    public void putCacheTime(String s, long n) {
        Recycler.DefaultImpls.putCacheTime(s, n);
    }

    @Override
    public final void setCacheTime2(long n) {
    }

    @Override
    public boolean isEmpty() {
        // Counts data items only, not header or leading rows.
        return getItems().isEmpty();
    }

    @Override
    public boolean isFullyLoaded() {
        return Recycler.DefaultImpls.isFullyLoaded(this);
    }

    @Override
    public boolean isStaggered() {
        return false;
    }

    // Converts between positions in the item list and in the adapter, which may hold leading rows
    @Override
    public final int toDataPosition(int adapterPosition) {
        return adapterPosition - getHeaderCount() - (hasHeader() ? 1 : 0);
    }

    /**
     * Example: with getHeaderCount 2 and hasHeader true, data position 2 maps to adapter position
     * 5.
     */
    @Override
    public final int toAdapterPosition(int dataPosition) {
        int offsetPosition = getHeaderCount() + dataPosition;
        return (hasHeader() ? 1 : 0) + offsetPosition;
    }

    @Override
    public int getFooterCount() {
        return 0;
    }

    @Override
    public int getHeaderCount() {
        return 0;
    }

    @Override
    public int getPageSize() {
        return -4;
    }

    @Override
    public boolean isErrorState() {
        return false;
    }

    @Override
    public boolean hasHeader() {
        return Recycler.DefaultImpls.hasHeader(this);
    }

    @Override
    public boolean hasRefreshButton() {
        return false;
    }

    @Override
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
    public boolean hasPendingRefresh() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean shouldNotifyData() {
        return true;
    }

    @Override
    public String getDefaultCacheKey() {
        String name = getScreenName();
        // Without a screen name, every instance of the same class shares one cache key.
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

    @Override
    public boolean isItemSelectable(T item) {
        return false;
    }

    @Override
    public boolean isItemSelectableAt(int position) {
        // Takes a data position; an index outside items throws IndexOutOfBoundsException.
        return isItemSelectable(getItems().get(position));
    }

    @Override
    public boolean isSignInFlowStarted() {
        return false;
    }

    @Override
    public boolean isReportable() {
        return Recycler.DefaultImpls.isReportable(this);
    }

    @Override
    public int getVisibleCount() {
        return Recycler.DefaultImpls.getVisibleCount(this);
    }

    @Override
    public int getTotalItemCount() {
        return Recycler.DefaultImpls.getTotalItemCount(this);
    }

    @Override
    public int getFirstVisiblePosition() {
        return Recycler.DefaultImpls.getFirstVisiblePosition(this);
    }

    @Override
    public int getLastVisiblePosition() {
        return Recycler.DefaultImpls.getLastVisiblePosition(this);
    }

    @Override
    public void add(int position, T t) {
        Recycler.DefaultImpls.add(this, position, t);
    }

    @Override
    public void insertItems(int n, Collection<? extends T> collection) {
        Recycler.DefaultImpls.insertItems(this, n, collection);
    }

    @Override
    public void setItems(Collection<? extends T> collection) {
        Recycler.DefaultImpls.setItems(this, collection);
    }

    public void scrollToBottom() {
        // With an empty list the last index is -1, so the target is one before the first data row.
        // With no leading rows that is -1.
        Recycler.DefaultImpls.smoothScrollTo(this, toAdapterPosition(CollectionsKt.getLastIndex(items)));
    }

    @Override
    public RecyclerView.Adapter<RecyclerViewHolder<T>> createAdapter() {
        return new RecyclerAdapter<>(this);
    }

    public AbstractItemHolder createEmptyHolder(View v, int viewType) {
        return new EmptyStateHolder(v);
    }

    @Override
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
        Recycler.DefaultImpls.notifyItemRangeInserted(this, toAdapterPosition, itemCount);
    }

    public void notifyRangeChanged(int toAdapterPosition, int itemCount) {
        // Takes a data position and converts it here, unlike notifyItemRangeInserted, which
        // expects an adapter position.
        notifyItemRangeInserted(toAdapterPosition(toAdapterPosition), itemCount);
    }

    public void requestLayoutIfLaidOut() {
        // Skips while updates are blocked or before the list's first layout.
        if (!isUpdateBlocked() && getRecyclerView().isLaidOut())
            getRecyclerView().requestLayout();
    }

    @Override
    public void notifyMoved(int fromPosition, int toPosition) {
        // Takes data positions; moveItem expects adapter positions.
        moveItem(toAdapterPosition(fromPosition), toAdapterPosition(toPosition));
    }

    public void moveItem(int fromPosition, int toPosition) {
        Recycler.DefaultImpls.moveItem(this, fromPosition, toPosition);
    }

    @Override
    public void moveItem2(int fromPosition, int toPosition) {
        Recycler.DefaultImpls.moveItem2(this, fromPosition, toPosition);
    }

    @Override
    public T set(int position, T element) {
        // Both the replacement and the scroll use a data position.
        T value = getItems().set(position, element);
        scrollTo(position);
        return value;
    }

    @Override
    public void scrollToPositionWithOffset(int toAdapterPosition, Integer offset) {
        Recycler.DefaultImpls.scrollToPositionWithOffset(this, toAdapterPosition, offset);
    }

    @Override
    public void configureRecycler(Function1<? super RecyclerView, Unit> configure) {
        Recycler.DefaultImpls.configureRecycler(this, configure);
    }

    @Override
    public void scrollTo(int position) {
        scrollToAdapterPosition(toAdapterPosition(position));
    }

    @Override
    public void scrollToAdapterPosition(int position) {
        Recycler.DefaultImpls.scrollToAdapterPosition(this, position);
    }

    public void scrollToItem(T item) {
        // An item not in the list gives -1, which converts to one before the first data row.
        scrollTo(getItems().indexOf(item));
    }

    @Override
    public T remove(int index) {
        return Recycler.DefaultImpls.remove(this, index);
    }

    @Override
    public T remove(T o) {
        // An item not in the list passes -1 on to remove(int).
        return remove(getItems().indexOf(o));
    }

    @Override
    public List<T> removeAll(Function1<? super T, Boolean> predicate) {
        return Recycler.DefaultImpls.removeAll(this, predicate);
    }

    @Override
    public final void close() {
        Recycler.DefaultImpls.close(this);
    }

    public final void invalidate() {
        Recycler.DefaultImpls.invalidate(this);
    }

    @Override
    public final void reload() {
        Recycler.DefaultImpls.reload(this);
    }

    @Override
    public void updateViews() {
        Recycler.DefaultImpls.updateViews(this);
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        Recycler.DefaultImpls.setRefreshing(this, refreshing);
    }

    @Override
    public final void showProgress(boolean show) {
        Recycler.DefaultImpls.showProgress(this, show);
    }

    @Override
    public void refresh() {
        onRefresh();
    }

    @Override
    public <C> void loadImage(String url, ImageView imageView, Object tag,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super Recycler<T>, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImage(this, url, imageView, tag, creatorConfig, callback);
    }

    @Override
    public <C> void loadImageFor(String url, ImageView imageView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageFor(this, url, imageView, tag, target, creatorConfig, callback);
    }

    @Override
    public <C> void loadImageWithProgress(String url, ImageView imageView, View secondaryView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageWithProgress(this, url, imageView, secondaryView, tag, target, creatorConfig,
                callback);
    }

    @Override
    public <C> void loadImageWithSignature(String url, ImageView imageView, View secondaryView, long signature,
            Object tag, C target, Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadImageWithSignature(this, url, imageView, null, signature, tag, target,
                creatorConfig, callback);
    }

    @Override
    public <C> void loadFileImage(File file, ImageView imageView, View secondaryView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadFileImage(this, file, imageView, null, tag, target, creatorConfig, callback);
    }

    @Override
    public <C> void loadResourceImageWithTag(int resourceId, ImageView imageView, View secondaryView, Object tag,
            C target, Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadResourceImageWithTag(this, resourceId, imageView, null, tag, target, creatorConfig,
                callback);
    }

    @Override
    public <C> void loadResourceImageFor(int resourceId, ImageView imageView, Object tag, C target,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super C, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadResourceImageFor(this, resourceId, imageView, tag, target, creatorConfig, callback);
    }

    @Override
    public void loadResourceImage(int resourceId, ImageView imageView, Object tag,
            Function2<? super Recycler<T>, ? super RequestCreator, Unit> creatorConfig,
            Function2<? super Recycler<T>, ? super Boolean, Unit> callback) {
        Recycler.DefaultImpls.loadResourceImage(this, resourceId, imageView, tag, creatorConfig, callback);
    }

    @Override
    public void restoreInstanceState(Bundle bundle) {
        Recycler.DefaultImpls.restoreInstanceState(this, bundle);
        // When the screen is already shown, the shown handling runs again so that it sees the
        // restored state.
        if (shown) {
            Recycler.DefaultImpls.onShown(this);
        }
    }

    @Override
    public void setVisibleToUser(boolean b) {
        // Reporting to the callbacks happens only on becoming visible and only for reportable
        // lists. Config.callbacks may be unset.
        if (b && isReportable()) {
            Config.Callbacks callbacks = Config.callbacks;
            if (callbacks != null) {
                callbacks.onRecyclerShown(this);
            }
        }
        if (b) {
            Recycler.DefaultImpls.onShown(this);
        } else {
            Recycler.DefaultImpls.onHidden(this, false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Once detached, the recycler handling is skipped and only the base fragment reacts.
        if (!detached) {
            Recycler.DefaultImpls.onConfigurationChanged(this, newConfig);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!detached) {
            Recycler.DefaultImpls.onSaveInstanceState(this, outState);
        }
    }

    @Override
    public void onResume() {
        // Recycler handling runs after the base resume, and on pause before the base pause, so it
        // always runs while the fragment is resumed.
        super.onResume();
        if (!detached) {
            Recycler.DefaultImpls.onResume(this);
        }
    }

    @Override
    public void onPause() {
        if (!detached) {
            Recycler.DefaultImpls.onPause(this);
        }
        super.onPause();
    }

    @Override
    public void release() {
        // The recycler is released before the base fragment releases its own state.
        Recycler.DefaultImpls.release(this);
        super.release();
    }

    @Override
    public void onDestroyView() {
        // Hidden handling with true and recycler teardown run while the view still exists; the
        // cache is cleared last, after the base has destroyed the view.
        Recycler.DefaultImpls.onHidden(this, true);
        Recycler.DefaultImpls.onDestroyView(this);
        super.onDestroyView();
        clearViewCache();
    }

    public View findViewByIdCached(int key) {
        // Misses are not cached, so a lookup that fails before the view exists is retried on the
        // next call. Returns null while no view exists or the id is absent.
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

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void onRefresh() {
        // Refresh requests are ignored once detached.
        if (!detached) {
            reload();
        }
    }

}
