/*
 * A paginated recycler screen that turns its list's nested scrolling on or off. The lock flag
 * comes from the arguments, and lock values come from events. A vertical scroll listener, created
 * in onCreate and registered in setupLayoutManager, re-checks the lock on every scroll. While the
 * flag is off, reaching the bottom collapses the app bar. Restrictions JSON is read from saved
 * state or the arguments and written back on save. onCreate must run before setupLayoutManager,
 * because the listener is created there.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.dorderio.app.fragments.PaginatedRecyclerScreenFragment;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.fragment.Transition;
import com.google.android.material.appbar.AppBarLayout;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppLogger;
import app.core.FragmentUtils;
import kotlin.jvm.internal.Intrinsics;

/**
 * Recycler screen that can lock nested scrolling of its list, for use inside another scroll.
 */
public abstract class NestedScrollRecyclerFragment<T> extends PaginatedRecyclerScreenFragment<T> {
    /**
     * Comes from the arguments and defaults to true. It decides whether the last-item rule
     * applies, and whether scrolling to the bottom collapses the app bar.
     */
    public boolean nestedScrollingLocked;
    /**
     * Null until an event sets it. While null, no explicit lock is applied or forwarded.
     */
    public Boolean nestedScrollingLock;
    public static final int DEFAULT_INDEX = 0;

    /**
     * Caches views by id for findCachedViewById. It is emptied through clearViewCache when the
     * view is destroyed.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<Integer,View>();

    @Override
    public void setCachedItems(Collection<? extends T> collection) {
        Recycler.DefaultImpls.setItems(this, collection);
        // Loading ends as soon as the items are shown.
        onLoadingStateChanged(false);

        if (nestedScrollingLock != null) {
            // A new item count can change whether the last item is visible, so the lock is
            // evaluated again.
            updateNestedScrollingLock();
        }
    }

    @Override
    public void setupLayoutManager() {
        Recycler.DefaultImpls.setupLayoutManager(this);

        RecyclerView recyclerView = getRecyclerView();
        RecyclerView.OnScrollListener listener = verticalScrollListener;
        if (listener == null) {
            // Throws if onCreate has not yet created the listener.
            Intrinsics.throwUninitializedPropertyAccessException("verticalScrollListener");
            throw null;
        }
        // The listener is removed first, so calling setupLayoutManager again never registers it
        // twice.
        recyclerView.removeOnScrollListener(listener);

        RecyclerView.LayoutManager layoutManager = Recycler.DefaultImpls.getLayoutManager(this);
        LinearLayoutManager linearLayoutManager = null;
        if (layoutManager instanceof LinearLayoutManager) {
            linearLayoutManager = (LinearLayoutManager) layoutManager;
        }

        Integer orientation = null;
        if (linearLayoutManager != null) {
            orientation = linearLayoutManager.getOrientation();
        } else {
            RecyclerView.LayoutManager otherLayoutManager = Recycler.DefaultImpls.getLayoutManager(this);
            StaggeredGridLayoutManager staggeredGridLayoutManager = null;
            if (otherLayoutManager instanceof StaggeredGridLayoutManager) {
                staggeredGridLayoutManager = (StaggeredGridLayoutManager) otherLayoutManager;
            }

            if (staggeredGridLayoutManager != null) {
                orientation = staggeredGridLayoutManager.getOrientation();
            }
        }

        // The value 1 matches the VERTICAL orientation of both layout managers. Horizontal lists,
        // and layout managers of any other type, never get the listener.
        if (orientation != null && orientation == 1) {
            RecyclerView verticalRecyclerView = getRecyclerView();
            RecyclerView.OnScrollListener scrollListener = verticalScrollListener;
            if (scrollListener == null) {
                Intrinsics.throwUninitializedPropertyAccessException("verticalScrollListener");
                throw null;
            }
            verticalRecyclerView.addOnScrollListener(scrollListener);
        }
    }

    @Override
    public void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);

        if (nestedScrollingLock != null) {
            // Applies a lock value received earlier to the restored list.
            setNestedScrollingLock(nestedScrollingLock);
        }
    }

    public boolean isFunctionRestricted(String function) {
        Intrinsics.checkNotNullParameter(function, "function");
        return UtilsKt.getBooleanOrTrue(restrictions, function);
    }

    /**
     * Replaced in onCreate when saved state or the arguments carry argRestrictions, and saved back
     * in onSaveInstanceState.
     */
    public JSONObject restrictions = new JSONObject();

    public final void setNestedScrollingLock(boolean locked) {
        // The call is skipped when FragmentUtils.isAlive reports false, so the recycler is not
        // touched then.
        if (FragmentUtils.isAlive(this)) {
            // A locked value of true turns nested scrolling off.
            getRecyclerView().setNestedScrollingEnabled(!locked);
        }
    }

    public final Throwable updateNestedScrollingLock() {
        Throwable error = null;
        try {
            // Nested scrolling is enabled again once the last item is visible
            if (!nestedScrollingLocked || Recycler.DefaultImpls.getLayoutManager(this) == null || Recycler.DefaultImpls.findLastVisiblePosition(this) != Recycler.DefaultImpls.getLayoutManager(this).getItemCount() - 1) {
                // Falls back to the last value received by event. With no such value, nothing
                // changes.
                if (nestedScrollingLock != null) {
                    setNestedScrollingLock(nestedScrollingLock);
                }
            } else {
                // For example, when locked and showing 10 items, a last visible position of 9
                // equals 10 − 1, so nested scrolling is turned back on.
                setNestedScrollingLock(false);
            }
        } catch (Throwable th) {
            // Any failure is logged and returned instead of thrown, so scroll callbacks keep
            // running. The method returns null on success.
            error = th;
            AppLogger.logThrowable(6, error);
        }

        return error;
    }

    public void showScreen(ScreenFragment screen, int containerViewId, Transition transition, boolean allowStateLoss, boolean addToBackStack) {
        Intrinsics.checkNotNullParameter(screen, "screen");
        // The child screen inherits this screen's lock flag through its arguments, which its
        // onCreate reads.
        FragmentUtils.getArgumentsBundle(screen).putBoolean("cmdToggleNestedScrollingLock", nestedScrollingLocked);

        FragmentUtils.getToolbarActivity(this).showScreen(screen, containerViewId, transition, addToBackStack, allowStateLoss, false);

        // Posted only if a lock value has been received, so the screen just shown can receive the
        // current state.
        Event nestedScrollingLockCommand = nestedScrollingLock == null ? null : new Event("cmdToggleNestedScrollingLock", "", 0, null, null, null, null, null, null, nestedScrollingLock, null);

        if (nestedScrollingLockCommand != null) {
            nestedScrollingLockCommand.post(200L);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        nestedScrollingLocked = arguments != null ? arguments.getBoolean("cmdToggleNestedScrollingLock", true) : true;

        // Saved state takes priority over the arguments. If saved state exists but lacks
        // argRestrictions, the arguments are not consulted and restrictions stay empty.
        Bundle restoreFrom = savedInstanceState == null ? getArguments() : savedInstanceState;
        boolean restoreRestrictions = restoreFrom == null || !restoreFrom.containsKey("argRestrictions") ? false : true;

        if (restoreRestrictions == true) {
            Bundle argumentsRestrictions = savedInstanceState == null ? getArguments() : savedInstanceState;
            Intrinsics.checkNotNull(argumentsRestrictions);
            String restrictionsJson = argumentsRestrictions.getString("argRestrictions");
            Intrinsics.checkNotNull(restrictionsJson);
            try {
                restrictions = new JSONObject(restrictionsJson);
            } catch (JSONException e) {
                // sneakyThrow throws the JSONException itself, unwrapped, so malformed
                // restrictions end onCreate with it.
                throw sneakyThrow(e);
            }
        }

        // setupLayoutManager depends on this listener being assigned first.
        verticalScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Intrinsics.checkNotNullParameter(recyclerView, "recyclerView");
                updateNestedScrollingLock();

                // dy > 0 means scrolling down, and canScrollVertically(1) being false means the
                // list is at its end. Only then, and only while the flag is off, is the app bar
                // collapsed.
                if (nestedScrollingLocked == false && dy > 0 && !recyclerView.canScrollVertically(1)) {
                    ToolbarActivity activity = FragmentUtils.getToolbarActivity(NestedScrollRecyclerFragment.this);
                    if (activity != null) {
                        AppBarLayout appBarLayout = activity.appBarLayout;
                        if (appBarLayout != null) {
                            appBarLayout.setExpanded(false);
                        }
                    }
                }
            }
        };
    }

    /**
     * Null until onCreate assigns it.
     */
    public RecyclerView.OnScrollListener verticalScrollListener;

    public void onEventMainThread(Event event) {
        Intrinsics.checkNotNullParameter(event, "event");

        if (Intrinsics.areEqual(event.getCommand(), "cmdToggleNestedScrollingLock")) {
            Boolean flag = event.getFlag();
            Intrinsics.checkNotNull(flag);
            // The value is stored so that restoreInstanceState, setCachedItems and showScreen can
            // reuse it, and it is applied at once.
            this.nestedScrollingLock = flag;
            setNestedScrollingLock(flag);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        super.onSaveInstanceState(outState);

        // Written under the same key that onCreate checks first in saved state, so restrictions
        // survive recreation.
        outState.putString("argRestrictions", restrictions.toString());
    }

    @Override
    public View findCachedViewById(int id) {
        // A miss is not cached, so absent ids are searched again on every call. The method returns
        // null when there is no view.
        View cachedVal = viewCache.get(id);
        if (cachedVal == null) {
            View view = getView();
            if (view != null) {
                cachedVal = view.findViewById(id);
                if (cachedVal != null) {
                    viewCache.put(id, cachedVal);
                }
            } else {
                cachedVal = null;
            }
        }
        return cachedVal;
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
        // The list's own cache (getRecyclerView) is the superclass's: left, it hands back the list
        // of a destroyed view.
        super.clearViewCache();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cached views belong to the destroyed view.
        clearViewCache();
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
