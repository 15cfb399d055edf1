/*
 * Base for pager fragments with a search box above their tabs; it implements OnlineSearchBox by
 * handing the interface's hooks to its default implementations. The box, clear button, options
 * button and search container are found in the pull-out search box layout through a lazily filled
 * view cache. After creation, on each page change and on each main-thread event, the shared logic
 * updates the search UI for the current page's screen.
 */
package app.editor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import app.display.ScreenProvider;
import com.dorderio.app.fragments.editor.OnlineSearchBox;
import com.dorderio.app.model.Event;
import com.dorderio.core.view.ImageView;
import com.dorderio.core.view.TextInputEditText;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class SearchBoxFragment extends BasePagerFragment implements OnlineSearchBox {
    /**
     * findCachedView fills this map. A subclass that overrides findCachedView and clearViewCache
     * uses its own map instead, as TextPickerFragment does.
     */
    public Map<Integer, View> viewCache;

    public SearchBoxFragment() {
        this.viewCache = new LinkedHashMap();
    }

    @Override
    public int getSearchHintRes(int position, ScreenProvider screenProvider) {
        // The position is ignored; the hint depends only on the screen.
        return OnlineSearchBox.DefaultImpls.getSearchHint(screenProvider);
    }

    @Override
    public void onCreate2(Bundle bundle) {
        super.onCreate2(bundle);
        OnlineSearchBox.DefaultImpls.onCreateView(this);
    }

    @Override
    public View getClearButton() {
        return (ImageView) findCachedView(R.id.bClear);
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    public View getSearchContainer() {
        // This returns the same rlSearch view as getScopeView.
        return (RelativeLayout) findCachedView(R.id.rlSearch);
    }

    @Override
    public View getScopeView() {
        return (RelativeLayout) findCachedView(R.id.rlSearch);
    }

    @Override
    public ScreenProvider getSearchScreen() {
        // getOrNull gives null when the current page index falls outside the page list, for
        // example before any page is loaded.
        return (ScreenProvider) kotlin.collections.CollectionsKt.getOrNull(getPageItems(), getCurrentPage());
    }

    @Override
    public View getSearchOptionsButton() {
        return (ImageView) findCachedView(R.id.bSearchSettings);
    }

    @Override
    public void onEventMainThread(Event event) {
        super.onEventMainThread(event);
        // Every event reaches the parent first and then the shared search-string handling.
        OnlineSearchBox.DefaultImpls.onSearchStringEvent(this, event);
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // The position must be valid in both the page items list and the fragments list, or get
        // throws.
        OnlineSearchBox.DefaultImpls.updateUi(this, position, getPageItems().get(position), getFragments().get(position));
    }

    @Override
    public EditText getSearchBox() {
        return (TextInputEditText) findCachedView(R.id.etOnlineSearch);
    }

    public View findCachedView(int resId) {
        // A missing root view or an id not found under it returns null, and the miss is not
        // stored, so the next call looks again.
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(resId));
        if (view == null) {
            View root = getView();
            if (root != null && (view = root.findViewById(resId)) != null) {
                map.put(Integer.valueOf(resId), view);
            } else {
                return null;
            }
        }
        return view;
    }

    @Override
    public boolean hasTabLayout() {
        return true;
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_pull_out_search_box;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cache is cleared after super.onDestroyView so no view of the destroyed root is
        // handed out once a new root is created.
        clearViewCache();
    }
}
