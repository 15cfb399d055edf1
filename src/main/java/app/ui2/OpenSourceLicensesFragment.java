/*
 * Shows the open-source licenses screen as a card list whose view building and loading are handed
 * to a CardListHelper. onCreateView gets the view from the helper and attaches a
 * ToolbarScrollListener to its list, and onViewCreated starts the load. onDestroyView detaches the
 * listener and cancels a running load task. The listener is kept in a field so it can be removed
 * then and run again when the screen becomes visible.
 */
package app.ui2;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderio.app.Screen;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import app.core.ToolbarScrollListener;
import app.display.ScreenProvider;
import app.resource.CardListHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public final class OpenSourceLicensesFragment extends ScreenFragment {
    public final CardListHelper listHelper = new CardListHelper();
    /**
     * Set only when the created view holds a RecyclerView with id cardListView; otherwise it stays
     * null and onVisibilityChanged skips its re-run.
     */
    public RecyclerView.OnScrollListener scrollListener;
    public final Screen screen;
    public Map<Integer, View> viewCache;

    public OpenSourceLicensesFragment() {
        Screen screen = Screen.OPEN_SOURCE_LICENSES;
        this.screen = screen;
        this.viewCache = new LinkedHashMap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        restoreInstanceState(bundle);
        CardListHelper cardListHelper = this.listHelper;
        Context context = inflater.getContext();
        View view = cardListHelper.createView(context, inflater, viewGroup, getArguments());
        View listView = view.findViewById(R.id.cardListView);
        RecyclerView recyclerView = listView instanceof RecyclerView ? (RecyclerView) listView : null;
        if (recyclerView != null) {
            ToolbarScrollListener toolbarScrollListener = new ToolbarScrollListener(this);
            recyclerView.addOnScrollListener(toolbarScrollListener);
            // Calls the listener once with a zero offset so it acts on the list's starting
            // position before any real scroll.
            toolbarScrollListener.onScrolled(recyclerView, 0, 0);
            this.scrollListener = toolbarScrollListener;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        View listView = view == null ? null : view.findViewById(R.id.cardListView);
        HelpersKt.removeRecyclerScrollListener(this, listView instanceof RecyclerView ? (RecyclerView) listView : null, this.scrollListener);
        CardListHelper cardListHelper = this.listHelper;
        // The task is cancelled with interruption allowed and the helper drops it before the
        // superclass tears the view down.
        AsyncTask asyncTask = cardListHelper.task;
        if (asyncTask != null) {
            asyncTask.cancel(true);
            cardListHelper.task = null;
        }
        super.onDestroyView();
        clearViews();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        this.listHelper.startLoading(view);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        RecyclerView.OnScrollListener onScrollListener = this.scrollListener;
        // On becoming visible, the zero-offset call runs again for the list's current position; if
        // the view or list is missing the method returns early, which also skips
        // super.onVisibilityChanged.
        if (visible && onScrollListener != null) {
            View view = getView();
            if (view == null) {
                return;
            }
            View listView = view.findViewById(R.id.cardListView);
            RecyclerView recyclerView = listView instanceof RecyclerView ? (RecyclerView) listView : null;
            if (recyclerView == null) {
                return;
            }
            onScrollListener.onScrolled(recyclerView, 0, 0);
        }
        super.onVisibilityChanged(visible);
    }

    @Override
    public void clearViews() {
        this.viewCache.clear();
    }

    @Override
    public void onCreateView(Bundle bundle) {
    }

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public int getLayoutResId() {
        return 0;
    }
}
