/*
 * Runs the video picker screen, whose tabs depend on the picking flow, an optional brand kit
 * context from the intent, whether saved video projects exist, and whether the company flow is on.
 * addPages builds the tabs, and getMorePageIndex repeats the same conditions to find where "More"
 * lands, so the default and initial page can open it directly. The two must be changed together.
 * setPageFragment copies intent extras into every page fragment's arguments, and looked-up views
 * are kept in a map by id.
 */
package com.dorderio.app.activity;

import android.os.Bundle;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

import com.dorderio.app.Screen;
import com.dorderio.app.fragments.library.BrandKitContext;
import com.dorderio.app.model.VideoProject;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.test.videoPicker;
import com.dorderio.app.widget.VideoAction;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.invitations.R;

import app.display.PreferencesKt;
import app.display.ScreenProvider;

import app.core.FragmentUtils;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.text.StringsKt;
import app.editor.StringListToken;

public final class VideoPickerActivity extends MediaPickerActivity implements VideoAction.VideoActionHost {
    public BrandKitContext brandKitContext;
    /**
     * Read from the intent only when a brand kit context is given, and passed only to the user
     * videos page.
     */
    public long folderId;
    public Map<Integer, View> viewsById2;
    public MediaPickingFlow pickingFlow;

    public VideoPickerActivity() {
        this.pickingFlow = MediaPickingFlow.VIDEO;
        this.viewsById2 = new LinkedHashMap();
    }

    @Override 
    public int getDefaultTab() {
        MediaPickingFlow mediaPickingFlow = this.pickingFlow;
        // Logo and icon library flows open on More. Every other flow opens on the first tab.
        if (mediaPickingFlow == MediaPickingFlow.LIBRARY_LOGO || mediaPickingFlow == MediaPickingFlow.LIBRARY_ICON) {
            return getMorePageIndex();
        } else
            return 0;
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

    /** Index of the MEDIA_SOURCE_PICKER page among the pages added in addPages(). */
    public final int getMorePageIndex() {
        // Matches the order in addPages. Any case not caught below has gallery, one asset tab and
        // More, giving 2: a non-company context, a company context in the company flow, or no
        // context outside it.
        if (StringsKt.startsWith(this.pickingFlow.name(), "LIBRARY", false)) {
            // Library flows have [my projects if any saved projects], gallery and More. For
            // example, with no saved projects the list is [gallery, More], which gives 1.
            return ((Collection<? extends String>) PreferencesKt.getObject(UsageKt.getPrefs(), "prefsKeyVideoProjects", new StringListToken())).isEmpty() ? 1 : 2;
        } else if (this.brandKitContext == null && UsageKt.isCompanyFlow()) {
            // No context in the company flow gives gallery, my assets, workspace assets and More,
            // which gives 3.
            return 3;
        } else if (this.brandKitContext != null && this.brandKitContext.isCompany() && !UsageKt.isCompanyFlow()) {
            // A company brand kit context outside the company flow leaves only gallery and More.
            return 1;
        } else
            return 2;
    }

    @Override 
    public String getVideoTitle() {
        return VideoAction.VideoActionHost.DefaultImpls.getVideoTitle(this);
    }

    public boolean isAlternativeLayout() {
        return false;
    }

    @Override 
    public void addPages() {
        boolean showWorkspaceAssets = false;
        // My projects appears only in library flows with at least one saved project.
        if (StringsKt.startsWith(this.pickingFlow.name(), "LIBRARY", false) && !((Collection<? extends String>) PreferencesKt.getObject(UsageKt.getPrefs(), "prefsKeyVideoProjects", new StringListToken())).isEmpty()) {
            Pager.DefaultImpls.addPageWithTitleRes(this, Screen.USER_VIDEOS, R.string.my_projects, 0, 0, videoPicker.button.myProjects.INSTANCE.getKey(), -1);
        }
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.DEVICE_VIDEO_PICKER, R.string.gallery, 0, 0, videoPicker.button.gallery.INSTANCE.getKey(), -1);
        if (!StringsKt.startsWith(this.pickingFlow.name(), "LIBRARY", false)) {
            BrandKitContext brandKitContext = this.brandKitContext;
            // My assets is left out for a company brand kit context.
            if (!(brandKitContext != null && brandKitContext.isCompany())) {
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_VIDEOS, R.string.my_assets, 0, 0, videoPicker.button.brandKit.INSTANCE.getKey(), -1);
            }
            BrandKitContext brandKitContext2 = this.brandKitContext;
            // Workspace assets needs the company flow and either no context or a company context.
            if (!(brandKitContext2 != null && !brandKitContext2.isCompany())) {
                showWorkspaceAssets = UsageKt.isCompanyFlow();
            }
            if (showWorkspaceAssets) {
                Pager.DefaultImpls.addPageWithTitleRes(this, Screen.BRAND_KIT_VIDEOS, R.string.workspace_assets, 0, 0, videoPicker.button.companyAssets.INSTANCE.getKey(), -1);
            }
        }
        // More is always the last tab.
        Pager.DefaultImpls.addPageWithTitleRes(this, Screen.MEDIA_SOURCE_PICKER, R.string.more, 0, 0, videoPicker.button.more.INSTANCE.getKey(), -1);
    }

    @Override 
    public BrandKitContext getBrandKitContext() {
        return this.brandKitContext;
    }

    @Override 
    public int getInitialPage() {
        // An item name of "ADD_EXTRA" opens on More. Any other name uses the parent's initial
        // page.
        return Intrinsics.areEqual(this.itemName, "ADD_EXTRA") ? getMorePageIndex() : super.getInitialPage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // -1 means no context. Any other value is used as an index into BrandKitContext.values(),
        // and an out-of-range value throws. Both extras are read before super.onCreate is called.
        int intExtra = getIntent().getIntExtra("argBrandKitContext", -1);
        if (intExtra > -1) {
            this.brandKitContext = BrandKitContext.values()[intExtra];
            this.folderId = getIntent().getLongExtra("argFolderId", 0L);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void restoreTabSelection(int page) {
        // Only records the page in lastTabIndex, without switching tabs.
        this.lastTabIndex = page;
    }

    @Override 
    public String getProjectVideoTitle(VideoProject videoProject) {
        return VideoAction.VideoActionHost.DefaultImpls.getProjectVideoTitle(this, videoProject);
    }

    @Override 
    public void setTitle(CharSequence charSequence) {
        super.setTitle(charSequence);
    }

    @Override 
    public void setPageFragment(int position, ScreenProvider screenProvider, ScreenFragment screenFragment) {
        Intrinsics.checkNotNullParameter(screenProvider, "page");
        Intrinsics.checkNotNullParameter(screenFragment, "pageFragment");
        super.setPageFragment(position, screenProvider, screenFragment);
        if (this.brandKitContext != null) {
            // The context is passed on as its ordinal, the same form onCreate reads from the
            // intent.
            FragmentUtils.ensureArguments(screenFragment).putInt("argBrandKitContext", this.brandKitContext.ordinal());
            if (screenProvider == Screen.USER_VIDEOS) {
                FragmentUtils.ensureArguments(screenFragment).putLong("argFolderId", this.folderId);
            }
        }
        // These three flags are copied to every page, each defaulting to false when the intent
        // lacks it.
        FragmentUtils.ensureArguments(screenFragment).putBoolean("argDisableOnlineOptions", getIntent().getBooleanExtra("argDisableOnlineOptions", false));
        FragmentUtils.ensureArguments(screenFragment).putBoolean("argOfferVideoTransitions", getIntent().getBooleanExtra("argOfferVideoTransitions", false));
        FragmentUtils.ensureArguments(screenFragment).putBoolean("argOfferSeparateGifOption", getIntent().getBooleanExtra("argOfferSeparateGifOption", false));
    }

    @Override 
    public View getCachedView(int id) {
        View view = this.viewsById2.get(id);
        // Only found views are stored. An id with no view is looked up again on every call and
        // returns null.
        if (view == null) {
            View findViewById = findViewById(id);
            if (findViewById != null) {
                this.viewsById2.put(id, findViewById);
                return findViewById;
            }
            return null;
        } 
        return view;
    }
}
