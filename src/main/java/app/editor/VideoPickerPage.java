/*
 * Pager of video sources for the editor's video picking flow. loadPages adds a My projects page
 * only when saved video project names exist in preferences. It then adds gallery, brand kit
 * assets, a workspace assets page in the company flow, and a More page. setPageFragment gives each
 * page's fragment its arguments: the use-in-editor-after-upload flag, the YouTube flag when one
 * was passed in, and the brand kit context.
 */
package app.editor;

import android.os.Bundle;
import android.view.View;

import com.dorderio.app.Screen;
import com.dorderio.app.activity.MediaPickingFlow;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.videoPicker;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import app.core.FragmentUtils;
import app.display.PreferencesKt;
import app.display.ScreenProvider;

public final class VideoPickerPage extends PickingFlowPagerFragment {
    /**
     * Views found by findCachedView, keyed by resource id, and emptied in onDestroyView.
     */
    public Map<Integer, View> viewCache95;

    public final Screen screen = Screen.PULL_OUT_VIDEO_PICKER;
    /**
     * Null unless argYouTube was present in the arguments; when set, it is forwarded to every
     * page.
     */
    public Boolean youTube;
    public MediaPickingFlow pickingFlow = MediaPickingFlow.EDITOR_VIDEO;

    public VideoPickerPage() {
        super();
        viewCache95 = new LinkedHashMap<>();
    }

    @Override
    public MediaPickingFlow getPickingFlow() {
        return pickingFlow;
    }

    @Override
    public void setPickingFlow(MediaPickingFlow mediaPickingFlow) {
        pickingFlow = mediaPickingFlow;
    }

    @Override
    public void loadPages() {
        // The stored value is read through StringListToken as a list of strings, and whether it is
        // empty decides the first page.
        Collection<? extends String> videoProjects = (Collection<? extends String>) PreferencesKt.getObject(UsageKt.getPrefs(), "prefsKeyVideoProjects", new StringListToken());

        if (!videoProjects.isEmpty())
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.USER_VIDEOS, R.string.my_projects, 0, 0, videoPicker.button.myProjects.INSTANCE.getKey(), -1);
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.DEVICE_VIDEO_PICKER, R.string.gallery, 0, 0, videoPicker.button.gallery.INSTANCE.getKey(), -1);
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_VIDEOS, R.string.my_assets, 0, 0, videoPicker.button.brandKit.INSTANCE.getKey(), -1);
        // The company flow adds a second BRAND_KIT_VIDEOS page, which setPageFragment tells apart
        // by its index.
        if (UsageKt.isCompanyFlow())
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_VIDEOS, R.string.workspace_assets, 0, 0, videoPicker.button.companyAssets.INSTANCE.getKey(), -1);
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.MEDIA_SOURCE_PICKER, R.string.more, 0, 0, videoPicker.button.more.INSTANCE.getKey(), -1);
    }

    @Override
    public ScreenProvider getScreen() {
        return screen;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle arguments = getArguments();
        // A missing key or missing arguments leaves youTube null rather than false.
        Boolean containsKey = (arguments != null ? arguments.containsKey("argYouTube") : false) ? true : null;
        if (containsKey != null) {
            if (containsKey)
                youTube = requireArguments().getBoolean("argYouTube");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void setPageFragment(int i, ScreenProvider screenProvider, ScreenFragment screenFragment) {
        super.setPageFragment(i, screenProvider, screenFragment);

        // Every page gets this flag, not only the brand kit pages.
        FragmentUtils.getOrCreateArguments(screenFragment).putBoolean("argUseInEditorAfterUploadToBrandKit", true);

        Boolean bool = youTube;
        if (bool != null) {
             FragmentUtils.getOrCreateArguments(screenFragment).putBoolean("argYouTube", bool);
        }

        // The second brand kit page holds the workspace assets
        boolean isCompanyAsset = (screenProvider == Screen.BRAND_KIT_VIDEOS && i > getPageIndex(screenProvider));
        // Example: with pages My projects (0), Gallery (1), My assets (2), Workspace assets (3)
        // and More (4), if getPageIndex gives 2, page 3 gets EDITOR_COMPANY_ASSETS and page 2 gets
        // EDITOR_USER_ASSETS.
        BrandKitContext brandKitContext = isCompanyAsset ? BrandKitContext.EDITOR_COMPANY_ASSETS : BrandKitContext.EDITOR_USER_ASSETS;
        // Stored as the enum ordinal, so reading it back depends on BrandKitContext's declaration
        // order.
        FragmentUtils.getOrCreateArguments(screenFragment).putInt("argBrandKitContext", brandKitContext.ordinal());
    }

    @Override
    public boolean getScrollableTabs() {
        // Tabs are fixed rather than scrollable.
        return false;
    }

    @Override
    public View findCachedView(int resId) {
        Map<Integer, View> map = viewCache95;
        View view = map.get(Integer.valueOf(resId));
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(resId);
                if (view != null)
                    map.put(Integer.valueOf(resId), view);
                else
                    view = null;
            } else
                view = null;
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        viewCache95.clear();
    }
}
