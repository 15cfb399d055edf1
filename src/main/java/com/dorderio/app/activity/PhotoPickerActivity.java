/*
 * Builds the tabbed media picker. The tabs depend on the current MediaPickingFlow, an optional
 * BrandKitContext and app-wide flags from UsageKt. onCreate reads the brand kit context from the
 * intent before the base activity starts. loadPages then adds pages in a fixed order: stock,
 * gallery, assets, Facebook, previously uploaded and more. getTabCount gives the tab count used
 * for the default and initial tab. setPageFragment copies the GIF option and a brand kit context
 * into each page's arguments. Picker results are rebroadcast as an Event.
 */
package com.dorderio.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.Screen;
import app.core.FragmentUtils;
import app.display.ResourceHelper;
import app.display.ScreenProvider;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.imagePicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;
import text.search.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PhotoPickerActivity extends MediaPickerActivity {
    /**
     * Stays null unless the intent carries a non-negative argBrandKitContext ordinal. Several
     * branches treat null as "no placeholder setup".
     */
    public BrandKitContext brandKitContext;
    public MediaPickingFlow pickingFlow = MediaPickingFlow.LIBRARY_IMAGE;
    /**
     * Holds views already found by findCachedViewById, keyed by view id. It is never cleared.
     */
    public Map<Integer, View> viewCache;

    public PhotoPickerActivity() {
        viewCache = new LinkedHashMap<>();
    }

    @Override
    public int getDefaultTab() {
        MediaPickingFlow pickingFlow2 = this.pickingFlow;
        // The logo and icon library flows start on the tab at index getTabCount(). Every other
        // flow starts on tab 0.
        return pickingFlow2 != MediaPickingFlow.LIBRARY_LOGO && pickingFlow2 != MediaPickingFlow.LIBRARY_ICON ? 0 : getTabCount();
    }

    @Override
    public MediaPickingFlow getPickingFlow() {
        return this.pickingFlow;
    }

    @Override
    public void setPickingFlow(MediaPickingFlow mediaPickingFlow) {
        Intrinsics.checkNotNullParameter(mediaPickingFlow, "<set-?>");
        this.pickingFlow = mediaPickingFlow;
    }

    /**
     * Library flows other than LIBRARY_IMAGE_FOR_VIDEO count 5 tabs when there is no placeholder
     * setup, or when the flow is LIBRARY_ICON outside the company flow. Otherwise they count 6.
     * Non-library flows always count 6. The video flavor takes one off. For example, LIBRARY_ICON
     * with a placeholder setup outside the company flow gives 5, or 4 on video.
     */
    public final int getTabCount() {
        int tabCount;
        if (StringUtils.contains(this.pickingFlow.name(), "LIBRARY", false, 2) && this.pickingFlow != MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO) {
            BrandKitContext brandKitContext2 = this.brandKitContext;
            if (!(brandKitContext2 != null && brandKitContext2.isPlaceholderSetup())
                    || this.pickingFlow == MediaPickingFlow.LIBRARY_ICON && !UsageKt.isCompanyFlow()) {
                tabCount = 5;
            } else {
                tabCount = 6;
            }
        } else {
            tabCount = 6;
        }
        return tabCount - (UsageKt.isVideoFlavor() ? 1 : 0);
    }

    @Override
    public void loadPages() {
        // A stock tab exists only when the app enables stock. The match is case-sensitive. Flows
        // whose name contains IMAGE or BACKGROUND get the photo stock screen, and
        // LIBRARY_IMAGE_FOR_VIDEO counts here too. Logo and icon flows get the element stock
        // screen. All other flows get no stock tab.
        if (UsageKt.getCurrentApp().isStockEnabled()) {
            if (!kotlin.text.StringsKt.contains(this.pickingFlow.name(), "IMAGE", false) && !kotlin.text.StringsKt.contains(this.pickingFlow.name(), "BACKGROUND", false)) {
                MediaPickingFlow mediaPickingFlow = this.pickingFlow;
                if (mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO || mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON) {
                    addPageWithTitleRes(Screen.ONLINE_ELEMENT_PICKER, R.string.stock, 0, 0, imagePicker.button.stock.INSTANCE.getKey(), -1);
                }
            } else {
                addPageWithTitleRes(Screen.ONLINE_PHOTO_PICKER, R.string.stock, 0, 0, imagePicker.button.stock.INSTANCE.getKey(), -1);
            }
        }
        addPageWithTitleRes(Screen.DEVICE_PHOTO_PICKER, R.string.gallery, 0, 0, imagePicker.button.gallery.INSTANCE.getKey(), -1);
        BrandKitContext brandKitContext2 = this.brandKitContext;
        // The assets title is workspace_assets only for a company brand kit context. Otherwise,
        // including when the context is null, it is my_assets.
        String string = ResourceHelper.getString((brandKitContext2 != null ? brandKitContext2.isCompany() : false) ? R.string.workspace_assets : R.string.my_assets);
        // Non-library flows and LIBRARY_IMAGE_FOR_VIDEO add generic image assets. Other library
        // flows add a brand kit page only with a placeholder setup.
        if (!StringUtils.contains(this.pickingFlow.name(), "LIBRARY", false, 2) || this.pickingFlow == MediaPickingFlow.LIBRARY_IMAGE_FOR_VIDEO) {
            BrandKitContext brandKitContext3 = this.brandKitContext;
            if (brandKitContext3 != null) {
                addPage(Screen.BRAND_KIT_IMAGES, string, 0, 0, (brandKitContext3 != null && brandKitContext3.isCompany() ? imagePicker.button.companyAssets.INSTANCE : imagePicker.button.brandKit.INSTANCE).getKey(), -1);
            } else {
                // Without a context, a my-assets page is added, and in the company flow a second
                // BRAND_KIT_IMAGES page for workspace assets follows. setPageFragment later tells
                // these two apart by position.
                Screen screen = Screen.BRAND_KIT_IMAGES;
                addPageWithTitleRes(screen, R.string.my_assets, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
                if (UsageKt.isCompanyFlow()) {
                    addPageWithTitleRes(screen, R.string.workspace_assets, 0, 0, imagePicker.button.companyAssets.INSTANCE.getKey(), -1);
                }
            }
        } else {
            BrandKitContext brandKitContext4 = this.brandKitContext;
            if (brandKitContext4 != null ? brandKitContext4.isPlaceholderSetup() : false) {
                MediaPickingFlow mediaPickingFlow2 = this.pickingFlow;
                if (mediaPickingFlow2 == MediaPickingFlow.LIBRARY_IMAGE) {
                    addPage(Screen.BRAND_KIT_IMAGES, string, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
                } else if (mediaPickingFlow2 == MediaPickingFlow.LIBRARY_BACKGROUND) {
                    addPage(Screen.BRAND_KIT_IMAGES, string, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
                } else if (mediaPickingFlow2 == MediaPickingFlow.LIBRARY_LOGO) {
                    // Reaching this branch means isPlaceholderSetup returned true, so the context
                    // is non-null. The logo page is still skipped when the brand kit has no logo.
                    BrandKitContext brandKitContext5 = this.brandKitContext;
                    Intrinsics.checkNotNull(brandKitContext5);
                    if (brandKitContext5.getHasLogo()) {
                        addPage(Screen.BRAND_KIT_LOGOS, string, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
                    }
                } else if (mediaPickingFlow2 == MediaPickingFlow.LIBRARY_ICON) {
                    addPage(Screen.BRAND_KIT_ICONS, string, 0, 0, imagePicker.button.brandKit.INSTANCE.getKey(), -1);
                }
            }
        }
        addPageWithTitleRes(Screen.FACEBOOK_PHOTO_PICKER, R.string.facebook, 0, 0, imagePicker.button.facebook.INSTANCE.getKey(), -1);
        if (!UsageKt.isVideoFlavor()) {
            // The video flavor has no previously uploaded tab, which matches the one tab
            // getTabCount subtracts for it.
            addPageWithTitleRes(Screen.PLATFORM_PHOTO_PICKER, R.string.previously_uploaded, 0, 0, imagePicker.button.previouslyUploaded.INSTANCE.getKey(), -1);
        }
        addPageWithTitleRes(Screen.MEDIA_SOURCE_PICKER, R.string.more, 0, 0, imagePicker.button.more.INSTANCE.getKey(), -1);
    }

    @Override
    public int getInitialPage() {
        // An ADD_EXTRA item name opens at index getTabCount(). Any other name defers to the base
        // activity's choice.
        if (Intrinsics.areEqual(this.itemName, "ADD_EXTRA")) {
            return getTabCount();
        }
        return super.getInitialPage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Besides the base handling, the request code, result code and intent are rebroadcast as a
        // cmdPickerOnActivityResult Event. The other slots stay null, and it is posted with the
        // argument 0L.
        new Event("cmdPickerOnActivityResult", "", requestCode, null, Integer.valueOf(resultCode), intent, null, null, null, null, null).post(0L);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // A value of -1, the default when the extra is absent, leaves the context null. Any other
        // value is used as an index into BrandKitContext.values(). This runs before
        // super.onCreate, so any of this class's overrides reached during base creation already
        // see the context.
        int intExtra = getIntent().getIntExtra("argBrandKitContext", -1);
        if (intExtra > -1) {
            this.brandKitContext = BrandKitContext.values()[intExtra];
        }
        super.onCreate(bundle);
        BrandKitContext brandKitContext2 = this.brandKitContext;
        // The placeholder logo and icon flows replace the title after base creation with logotype
        // or logomark.
        if (brandKitContext2 != null ? brandKitContext2.isPlaceholderSetup() : false) {
            MediaPickingFlow mediaPickingFlow = this.pickingFlow;
            if (mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO) {
                setTitle(R.string.logotype);
            } else if (mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON) {
                setTitle(R.string.logomark);
            }
        }
    }

    @Override
    public void restoreTabSelection(int tabIndex) {
        // Only records the index. No tab is selected here.
        this.lastTabIndex = tabIndex;
    }

    @Override
    public void setPageFragment(int position, ScreenProvider page, ScreenFragment pageFragment) {
        Intrinsics.checkNotNullParameter(page, "page");
        Intrinsics.checkNotNullParameter(pageFragment, "pageFragment");
        super.setPageFragment(position, page, pageFragment);
        // Every page receives the caller's separate-GIF flag, which defaults to false.
        FragmentUtils.getArgs(pageFragment).putBoolean("argOfferSeparateGifOption", getIntent().getBooleanExtra("argOfferSeparateGifOption", false));
        // A known context is passed to every page as its ordinal, and nothing more is done.
        if (this.brandKitContext != null) {
            Bundle args = FragmentUtils.getArgs(pageFragment);
            BrandKitContext brandKitContext2 = this.brandKitContext;
            Intrinsics.checkNotNull(brandKitContext2);
            args.putInt("argBrandKitContext", brandKitContext2.ordinal());
            return;
        }
        // With no context and a non-library flow, a page whose position is past getPageIndex(page)
        // gets COMPANY_ASSETS. Any other page gets USER_ASSETS. This is how the second
        // BRAND_KIT_IMAGES page added in loadPages can be given workspace assets.
        if (!StringUtils.contains(this.pickingFlow.name(), "LIBRARY", false, 2)) {
            FragmentUtils.getArgs(pageFragment).putInt("argBrandKitContext", (position > getPageIndex(page) ? BrandKitContext.COMPANY_ASSETS : BrandKitContext.USER_ASSETS).ordinal());
        }
    }

    @Override
    public View findCachedViewById(int id) {
        // Only non-null lookups are cached, so an id that is missing now is looked up again on the
        // next call.
        Map<Integer, View> map = this.viewCache;
        View view = map.get(Integer.valueOf(id));
        if (view == null) {
            View findViewById = findViewById(id);
            if (findViewById != null) {
                map.put(Integer.valueOf(id), findViewById);
                return findViewById;
            }
            return null;
        }
        return view;
    }
}
