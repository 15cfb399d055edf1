/*
 * Sets up the text picker's tabs and passes its arguments on to each page fragment. onCreate reads
 * the replace text and add own elements flags. loadPages leaves out the text banner tab when
 * replacing text and, in the company flow, adds a second brand kit tab for workspace assets.
 * setPageFragment copies the add own elements flag to every page and, for brand kit pages, the
 * asset context and the replace flag.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.Screen;
import app.core.FragmentUtils;
import app.display.ScreenProvider;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.textPicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TextPickerFragment extends SearchBoxFragment {
    public boolean replaceText;
    public boolean addOwnElements;
    /**
     * This hides the base class's cache. Because findCachedView and clearViewCache are overridden,
     * every lookup goes through this map, including those made in SearchBoxFragment.
     */
    public Map<Integer, View> viewCache;
    public final Screen textScreen = Screen.PULL_OUT_TEXT_PICKER;

    public TextPickerFragment() {
        this.viewCache = new LinkedHashMap();
    }

    @Override
    public void loadPages() {
        // When replacing text only brand kit pages are offered, so the first page is then the
        // user's assets.
        if (!this.replaceText) {
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.TEXT_BANNER_PICKER, R.string.text, 0, 0, textPicker.button.text.INSTANCE.getKey(), -1);
        }
        Screen screen = Screen.BRAND_KIT_TEXTS;
        Pager.DefaultImpls.addPageWithTitleRes(this, screen, R.string.my_assets, 0, 0, textPicker.button.brandKit.INSTANCE.getKey(), -1);
        if (UsageKt.isCompanyFlow()) {
            // The same screen is added twice, and setPageFragment tells the two pages apart by
            // position.
            Pager.DefaultImpls.addPageWithTitleRes(this, screen, R.string.workspace_assets, 0, 0, textPicker.button.companyAssets.INSTANCE.getKey(), -1);
        }
    }

    @Override
    public void onCreate2(Bundle bundle) {
        super.onCreate2(bundle);
        // Both views come from findCachedView, so each is null if the root view is not set yet
        // when this runs.
        textPicker.textField.search.INSTANCE.set(getSearchBox());
        textPicker.button.clearSearch.INSTANCE.set(getClearButton());
    }

    @Override
    public ScreenProvider getScreen() {
        return this.textScreen;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        boolean addOwnElements = true;
        // Each flag is false when the arguments are null or the key is missing.
        this.replaceText = arguments != null && arguments.getBoolean("argEditorReplaceText");
        Bundle arguments2 = getArguments();
        if (arguments2 == null || !arguments2.getBoolean("argAddOwnElements")) {
            addOwnElements = false;
        }
        this.addOwnElements = addOwnElements;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public View findCachedView(int resId) {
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
    public void clearViewCache() {
        this.viewCache.clear();
    }

    @Override
    public void setPageFragment(int position, ScreenProvider screenProvider, ScreenFragment screenFragment) {
        super.setPageFragment(position, screenProvider, screenFragment);
        // This flag is set on every page, whether or not it is a brand kit page.
        FragmentUtils.getOrCreateArguments(screenFragment).putBoolean("argAddOwnElements", this.addOwnElements);
        if (screenProvider == Screen.BRAND_KIT_TEXTS) {
            Bundle arguments = FragmentUtils.getOrCreateArguments(screenFragment);
            // A page after the index getPageIndex reports for BRAND_KIT_TEXTS gets company assets,
            // and the others get user assets. Example: with text at 0, my assets at 1, workspace
            // at 2 and getPageIndex giving 1, page 2 gets company assets.
            BrandKitContext brandKitContext = position > getPageIndex(screenProvider) ? BrandKitContext.EDITOR_COMPANY_ASSETS : BrandKitContext.EDITOR_USER_ASSETS;
            arguments.putInt("argBrandKitContext", brandKitContext.ordinal());
            // Only brand kit pages receive the replace flag.
            arguments.putBoolean("argEditorReplaceText", this.replaceText);
        }
    }
}
