/*
 * Runs a pager of three online media picker pages (photos, illustrations and elements) and sets
 * each page's search hint and arguments. The photos and illustrations pages share the
 * ONLINE_PHOTO_PICKER screen, so only the index tells them apart. The page at
 * getPageIndex(ONLINE_PHOTO_PICKER) is treated as photos, and any other such page as
 * illustrations. Child views are looked up once and cached until the view is destroyed.
 */
package app.listeners2;

import android.os.Bundle;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import app.display.ScreenProvider;
import app.editor.SearchBoxFragment;

import com.dorderio.app.Screen;
import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.fragments.editor.OnlineSearchBox;
import com.dorderio.app.utilities.test.discoverImages;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MediaPickerPagerFragment extends SearchBoxFragment {
    /**
     * Maps view ids to views found under getView(); only successful lookups are cached, so a
     * missing id is searched again each time.
     */
    public Map<Integer, View> viewCache;
    public final com.dorderio.app.Screen initialScreen = Screen.IMAGES;

    public MediaPickerPagerFragment() {
        super();
        viewCache = new LinkedHashMap<>();
    }

    /** The screen this pager stands for, which its pages check (parentScreen). */
    @Override
    public ScreenProvider getScreen() {
        return initialScreen;
    }

    @Override
    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public View findCachedViewById(int id) {
        Map<Integer, View> viewCache = this.viewCache;
        View view = viewCache.get(id);
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
                if (view != null) {
                    viewCache.put(id, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    @Override
    public int getSearchHintRes(int i, ScreenProvider page) {
        Screen screen = Screen.ONLINE_PHOTO_PICKER;
        return (page != screen || i == getPageIndex(screen)) ? (page != Screen.ONLINE_PHOTO_PICKER) ? OnlineSearchBox.DefaultImpls.getSearchHint(page) : R.string.search_photos : R.string.search_illustrations;
    }

    /**
     * Returns the same screen that getScreen does.
     */
    public ScreenProvider getStartPage() {
        return this.initialScreen;
    }

    @Override
    public void loadPages() {
        // The two ONLINE_PHOTO_PICKER pages differ only by index, so reordering these calls
        // changes which one gets the photo hint and search type.
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.ONLINE_PHOTO_PICKER, R.string.photos, 0, 0, discoverImages.button.photos.INSTANCE.getKey(), -1);
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.ONLINE_PHOTO_PICKER, R.string.illustrations, 0, 0, discoverImages.button.illustrations.INSTANCE.getKey(), -1);
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.ONLINE_ELEMENT_PICKER, R.string.elements, 0, 0, discoverImages.button.vectors.INSTANCE.getKey(), -1);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the destroyed hierarchy, so they are dropped with it.
        this.viewCache.clear();
    }

    @Override
    public void setPageFragment(int i, ScreenProvider screenProvider, ScreenFragment screenFragment) {
        String searchType;
        Intrinsics.checkNotNullParameter(screenProvider, "page");
        Intrinsics.checkNotNullParameter(screenFragment, "pageFragment");
        // The base class runs first; requireArguments throws if the page fragment has no arguments
        // bundle.
        super.setPageFragment(i, screenProvider, screenFragment);
        Bundle arguments = screenFragment.requireArguments();
        Screen screen = Screen.ONLINE_ELEMENT_PICKER;
        // Element pages get LIBRARY_ICON and every other page gets LIBRARY_IMAGE, stored by enum
        // name.
        arguments.putString("argMediaPickingFlow", (screenProvider == screen ? MediaPickingFlow.LIBRARY_ICON : MediaPickingFlow.LIBRARY_IMAGE).name());
        Bundle pageArguments = screenFragment.requireArguments();
        if (screenProvider == screen) {
            searchType = "business/marketplace/search/Vector";
        } else {
            searchType = i != getPageIndex(Screen.ONLINE_PHOTO_PICKER) ? "business/marketplace/search/Illustration" : "business/marketplace/search/Image";
        }
        pageArguments.putString("argSearchType", searchType);
    }
}
