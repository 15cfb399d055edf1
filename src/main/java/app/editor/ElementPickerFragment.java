/*
 * Builds the tabs of the editor's element picker from the requested element type, the restriction
 * checks and whether the user may add their own elements. onCreate reads argElementType and
 * argAddOwnElements from the arguments. loadPages then uses those values to pick the pages, and
 * setPageFragment uses them to fill each page's arguments. In the company flow, a brand-kit screen
 * can be added twice, and setPageFragment gives the later-positioned copy the company-assets
 * context. The search box and the clear button are bound to element-picker test keys, and views
 * found by id are cached until the view is destroyed.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.ElementType;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.elementPicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;

import app.core.FragmentUtils;
import app.display.ScreenProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

public final class ElementPickerFragment extends SearchBoxFragment {
    public final Screen screen = Screen.PULL_OUT_ELEMENT_PICKER;

    /**
     * Stays null when argElementType is absent, which sends loadPages into its restriction-driven
     * branch.
     */
    public ElementType elementType;

    public boolean addOwnElements;

    @Override
    public int getOffscreenPageLimit() {
        // Keeps one page more than the number of tabs that fit on a screen.
        return Pager.DefaultImpls.getTabsPerScreen(this) + 1;
    }

    @Override
    public void loadPages() {
        // A fixed logo or icon type shows only that kind of brand-kit page. The company flow adds
        // a second copy of the same screen for workspace assets.
        if (elementType == ElementType.logo) {
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_LOGOS, R.string.my_assets, 0, 0, elementPicker.button.brandKit.INSTANCE.getKey(), -1);
            if (UsageKt.isCompanyFlow()) {
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_LOGOS, R.string.workspace_assets, 0, 0, elementPicker.button.companyAssets.INSTANCE.getKey(), -1);
            }
        } else if (elementType == ElementType.icon) {
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_ICONS, R.string.my_assets, 0, 0, elementPicker.button.brandKit.INSTANCE.getKey(), -1);
            if (UsageKt.isCompanyFlow()) {
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_ICONS, R.string.workspace_assets, 0, 0, elementPicker.button.companyAssets.INSTANCE.getKey(), -1);
            }
        } else {
            // Stock stickers and shapes need both vector restrictions and a marketplace on the
            // active company.
            if (hasRestriction("vector_add") && hasRestriction("function_use_dorderio_vector") && UsageKt.getActiveCompanyOrDefault().hasMarketplace()) {
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.STICKER_PICKER, R.string.stock, 0, 0, elementPicker.button.sticker.INSTANCE.getKey(), -1);
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.SHAPE_PICKER, R.string.shapes, 0, 0, elementPicker.button.shape.INSTANCE.getKey(), -1);
            }
            // When icon_add and logo_add both pass, icon_add wins, so only the icon brand-kit
            // pages are added.
            if (hasRestriction("icon_add")) {
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_ICONS, R.string.my_assets, 0, 0, elementPicker.button.brandKit.INSTANCE.getKey(), -1);
                if (UsageKt.isCompanyFlow()) {
                    Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_ICONS, R.string.workspace_assets, 0, 0, elementPicker.button.companyAssets.INSTANCE.getKey(), -1);
                }
            } else if (hasRestriction("logo_add")) {
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_LOGOS, R.string.my_assets, 0, 0, elementPicker.button.brandKit.INSTANCE.getKey(), -1);
                if (UsageKt.isCompanyFlow()) {
                    Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_LOGOS, R.string.workspace_assets, 0, 0, elementPicker.button.companyAssets.INSTANCE.getKey(), -1);
                }
            }
            // Gallery and more appear only when the arguments allowed own elements, vector_add
            // passes, and either logo_add or icon_add passes.
            if (addOwnElements && hasRestriction("vector_add") && (hasRestriction("logo_add") || hasRestriction("icon_add"))) {
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.DEVICE_PHOTO_PICKER, R.string.gallery, 0, 0, elementPicker.button.gallery.INSTANCE.getKey(), -1);
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.MEDIA_SOURCE_PICKER, R.string.more, 0, 0, elementPicker.button.more.INSTANCE.getKey(), -1);
            }
        }
    }

    @Override
    public void onCreate2(Bundle savedState) {
        super.onCreate2(savedState);
        // Binds the search box and the clear button created by the base class to the
        // element-picker test keys.
        elementPicker.textField.search.INSTANCE.set(getSearchBox());
        elementPicker.button.clearSearch.INSTANCE.set(getClearButton());
    }

    @Override
    public ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasElementType;
        hasElementType = false;
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("argElementType")) {
            hasElementType = true;
        }
        if (hasElementType) {
            // The stored int is used as an index into ElementType.values(), so it must be a valid
            // ordinal; otherwise the array access throws.
            elementType = ElementType.values()[FragmentUtils.argsOf(this).getInt("argElementType", 0)];
        }
        Bundle ownElementsArguments = getArguments();
        // Defaults to false when there are no arguments or no such key.
        addOwnElements = ownElementsArguments != null && ownElementsArguments.getBoolean("argAddOwnElements");
    }

    /**
     * View cache for findCachedView, cleared in onDestroyView so that stale views are dropped.
     */
    public Map<Integer, View> views = new LinkedHashMap();
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.views.clear();
    }
    @Override
    public void setPageFragment(int position, ScreenProvider page, ScreenFragment pageFragment) {
        ScreenProvider screenProvider = page;

        try {
            super.setPageFragment(position, page, pageFragment);
            // Every page receives the own-elements flag, whatever its screen.
            FragmentUtils.argsOf(pageFragment).putBoolean("argAddOwnElements", addOwnElements);
            Bundle bundle = FragmentUtils.argsOf(pageFragment);
            // Company assets are chosen only for a brand-kit icon or logo page whose position is
            // greater than getPageIndex for that screen. Every other page gets the user-assets
            // context, which is stored by its ordinal.
            BrandKitContext brandKitContext = (screenProvider != Screen.BRAND_KIT_ICONS && screenProvider != Screen.BRAND_KIT_LOGOS) || position <= getPageIndex(screenProvider) ? BrandKitContext.EDITOR_USER_ASSETS : BrandKitContext.EDITOR_COMPANY_ASSETS;
            bundle.putInt("argBrandKitContext", brandKitContext.ordinal());
            boolean isBrandKitPage = true;
            if (screenProvider == Screen.SHAPE_PICKER) {
                Bundle pageArgs = FragmentUtils.argsOf(pageFragment);
                Bundle arguments = getArguments();
                // Only the shape page receives argDelegateShapeRequests, which is false when this
                // fragment has no arguments.
                pageArgs.putBoolean("argDelegateShapeRequests", arguments != null && arguments.getBoolean("argDelegateShapeRequests"));
            } else {
                if (screenProvider != Screen.BRAND_KIT_LOGOS && screenProvider != Screen.BRAND_KIT_ICONS) {
                    isBrandKitPage = false;
                }
                // When the picker is limited to logos, the brand-kit page gets {"icon_add":false}.
                // When it is limited to icons, the page gets {"logo_add":false}. With no element
                // type, no restrictions are written.
                if (isBrandKitPage) {
                    if (elementType == ElementType.logo) {
                        Bundle pageArgs = FragmentUtils.argsOf(pageFragment);
                        OkHttpClient httpClient = UtilsKt.httpClient;
                        JSONObject restrictions = new JSONObject();
                        restrictions.put("icon_add", false);
                        pageArgs.putString("argRestrictions", restrictions.toString());
                    } else if (elementType == ElementType.icon) {
                        Bundle pageArgs = FragmentUtils.argsOf(pageFragment);
                        OkHttpClient httpClient = UtilsKt.httpClient;
                        JSONObject restrictions = new JSONObject();
                        restrictions.put("logo_add", false);
                        pageArgs.putString("argRestrictions", restrictions.toString());
                    }
                }
            }
        } catch (Throwable th) {
            // Rethrows the original throwable unchanged, including JSONException from
            // JSONObject.put.
            throw sneakyThrow(th);
        }
    }

    @Override
    public View findCachedView(int resId) {
        // Checks the cache first, then looks the id up on the root view and stores only the views
        // it finds. It returns null when there is no root view or no match.
        Map<Integer, View> views = this.views;
        View view = views.get(resId);
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(resId);
                if (view != null) {
                    views.put(resId, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        this.views.clear();
    }

    // Rethrows checked exceptions (such as JSONException) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
