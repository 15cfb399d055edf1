/*
 * Builds the photo picker's tabs from the restriction settings, the picking flow and app flags,
 * then tags each page fragment with a brand kit context. loadPages adds pages in a fixed order:
 * stock, gallery, my assets and workspace assets, backgrounds, then Facebook, previously uploaded
 * and more, each only when its checks pass. The backgrounds tab depends on the
 * argDisableBackgroundPicker argument read in onCreate and, in the company flow, on the background
 * entry of the restrictions JSON. Views are looked up through a cache that is cleared when the
 * view is destroyed.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.activity.MediaPickingFlow;
import app.core.FragmentUtils;
import app.display.ScreenProvider;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.ElementType;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.imagePicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.invitations.R;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PullOutPhotoPicker extends PickingFlowPagerFragment {
    /**
     * Set from the fragment arguments in onCreate. It is false until then and false when the
     * arguments are missing, and a false value does not suppress backgrounds.
     */
    public boolean backgroundPickerDisabled;
    public Map<Integer, View> viewCache;
    public final Screen pickerScreen = Screen.PULL_OUT_PHOTO_PICKER;
    /**
     * Defaults to the image flow. The setter changes which restriction key enables the assets tab
     * in loadPages.
     */
    public MediaPickingFlow mediaPickingFlow = MediaPickingFlow.EDITOR_IMAGE;

    public PullOutPhotoPicker() {
        this.viewCache = new LinkedHashMap();
    }

    @Override
    public MediaPickingFlow getPickingFlow() {
        return this.mediaPickingFlow;
    }

    @Override
    public void setPickingFlow(MediaPickingFlow mediaPickingFlow) {
        this.mediaPickingFlow = mediaPickingFlow;
    }

    @Override
    public void loadPages() {
        // Stock needs both the web images restriction and the app config switch.
        if (hasRestriction("function_use_web_images") && UsageKt.getAppConfig().isStockEnabled()) {
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.ONLINE_PHOTO_PICKER, R.string.stock, 0, 0, imagePicker.button.stock.INSTANCE.getKey(), -1);
        }
        if (hasRestriction("function_use_own_images")) {
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.DEVICE_PHOTO_PICKER, R.string.gallery, 0, 0, imagePicker.button.gallery.INSTANCE.getKey(), -1);
        }
        // The assets tab shows for the image flow with the asset images key, or for the background
        // flow with the asset background key; any other flow gets no assets tab. The company flow
        // adds a second BRAND_KIT_IMAGES page right after it.
        if ((getPickingFlow() == MediaPickingFlow.EDITOR_IMAGE && hasRestriction("function_use_asset_images")) || (getPickingFlow() == MediaPickingFlow.EDITOR_BACKGROUND && hasRestriction("function_use_asset_background"))) {
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_IMAGES, R.string.my_assets, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
            if (UsageKt.isCompanyFlow()) {
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_IMAGES, R.string.workspace_assets, 0, 0, imagePicker.button.companyAssets.INSTANCE.getKey(), -1);
            }
        }
        // This is the background entry of the restrictions, under the key toLowerCaseName gives
        // for ElementType.background; it is null when absent.
        JSONObject jSONObject = this.restrictions.optJSONObject(HelpersKt.toLowerCaseName(ElementType.background));
        if (!this.backgroundPickerDisabled) {
            Screen backgroundPickerScreen;
            // Outside the company flow the backgrounds tab is always added. In the company flow, a
            // missing background entry hides the tab, while a missing basic object or a true basic
            // color flag shows it.
            if (UsageKt.isCompanyFlow()) {
                if (jSONObject != null) {
                    JSONObject optJSONObject = jSONObject.optJSONObject("basic");
                    if (optJSONObject != null && !optJSONObject.optBoolean("color")) {
                        // Without plain colors, backgrounds are only offered for images or a non-empty image list
                        boolean imagesAllowed = false;
                        if (hasRestriction("function_use_dorderio_background")) {
                            JSONObject optJSONObject2 = jSONObject.optJSONObject("basic");
                            // basic is known to be non-null here, so this reduces to its image
                            // flag. Example: basic {color:false, image:false} with images
                            // {list:[x]} fails this check but passes the list check below, so the
                            // tab is still added.
                            imagesAllowed = optJSONObject2 == null || optJSONObject2.optBoolean("image");
                        }
                        if (imagesAllowed) {
                            backgroundPickerScreen = Screen.BACKGROUND_PICKER;
                        } else {
                            JSONObject optJSONObject3 = jSONObject.optJSONObject("images");
                            JSONArray optJSONArray = optJSONObject3 != null ? optJSONObject3.optJSONArray("list") : null;
                            // A missing images object or list counts as length 0, which hides the
                            // tab.
                            if ((optJSONArray != null ? optJSONArray.length() : 0) <= 0) {
                                backgroundPickerScreen = null;
                            } else {
                                backgroundPickerScreen = Screen.BACKGROUND_PICKER;
                            }
                        }
                    } else {
                        backgroundPickerScreen = Screen.BACKGROUND_PICKER;
                    }
                } else {
                    backgroundPickerScreen = null;
                }
            } else {
                backgroundPickerScreen = Screen.BACKGROUND_PICKER;
            }
            if (backgroundPickerScreen != null) {
                Pager.DefaultImpls.addPageWithTitleRes(this, backgroundPickerScreen, R.string.backgrounds, 0, 0, imagePicker.button.backgrounds.INSTANCE.getKey(), -1);
            }
        }
        // The own images key gates the last three tabs, as it gates gallery above; previously
        // uploaded is left out in the video flavour.
        if (hasRestriction("function_use_own_images")) {
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.FACEBOOK_PHOTO_PICKER, R.string.facebook, 0, 0, imagePicker.button.facebook.INSTANCE.getKey(), -1);
            if (!UsageKt.isVideoFlavor()) {
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.PLATFORM_PHOTO_PICKER, R.string.previously_uploaded, 0, 0, imagePicker.button.previouslyUploaded.INSTANCE.getKey(), -1);
            }
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.MEDIA_SOURCE_PICKER, R.string.more, 0, 0, imagePicker.button.more.INSTANCE.getKey(), -1);
        }
    }

    @Override
    public ScreenProvider getScreen() {
        return this.pickerScreen;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // A null bundle and a missing key both give false.
        this.backgroundPickerDisabled = arguments != null && arguments.getBoolean("argDisableBackgroundPicker");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void setPageFragment(int position, ScreenProvider screenProvider, ScreenFragment screenFragment) {
        super.setPageFragment(position, screenProvider, screenFragment);
        // Every page gets this argument, not only brand kit pages. A BRAND_KIT_IMAGES page at a
        // position after the index getPageIndex reports for that screen is marked company assets,
        // and any other page is marked user assets. Example: with brand kit pages at 2 and 3 and
        // getPageIndex returning 2, page 3 gets company assets. The context is stored as an
        // ordinal, so it depends on the enum's order.
        FragmentUtils.getOrCreateArguments(screenFragment).putInt("argBrandKitContext", (screenProvider == Screen.BRAND_KIT_IMAGES && position > getPageIndex(screenProvider) ? BrandKitContext.EDITOR_COMPANY_ASSETS : BrandKitContext.EDITOR_USER_ASSETS).ordinal());
    }

    @Override
    public View findCachedView(int resId) {
        // Misses are not cached: a lookup made before the view exists, or for an id that is not in
        // the layout, returns null and is retried on the next call.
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
    public boolean getScrollableTabs() {
        return false;
    }
}
