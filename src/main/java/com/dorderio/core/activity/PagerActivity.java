package com.dorderio.core.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dorderio.invitations.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.fragment.PagerFragmentAdapter;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import app.display.ResourceHelper;
import app.display.ScreenProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class PagerActivity extends ToolbarActivity implements Pager {

    /**
     * Maps each tab to the fragment that is initialized into its slot within the ViewPager
     */
    @Override
    public final SparseArray<ScreenFragment> getFragments() {
        return fragments;
    }

    /**
     * Keyed by page index; a page only has an entry once its fragment is set up.
     */
    public final SparseArray<ScreenFragment> fragments = new SparseArray<>();

    @Override
    public final List<ScreenProvider> getPageItems() {
        return pageItems;
    }

    /**
     * List order is page order, and getCount reads its size.
     */
    public final List<ScreenProvider> pageItems = new ArrayList<>();

    public boolean isTabMode() {
        return false;
    }

    @Override
    public TabLayout getTabLayout() {
        return (TabLayout) getCachedView(R.id.tl);
    }

    @Override
    public ViewPager getViewPager() {
        return (ViewPager) getCachedView(R.id.vp);
    }

    @Override
    public final ToolbarActivity getParentActivity() { return this; }

    /**
     * Always null, since the activity itself hosts the pager.
     */
    @Override
    public final Fragment getHostFragment() { return null; }

    @Override
    public final List<String> getTitles() { return titles; }

    @Override
    public final List<Integer> getIconResIds() { return iconResIds; }

    @Override
    public final List<Integer> getCustomLayoutResIds() { return customLayoutResIds; }

    @Override
    public final List<String> getTabDescriptions() { return tabDescriptions; }

    public final List<String> titles = new ArrayList<>();
    public final List<Integer> iconResIds = new ArrayList<>();
    public final List<Integer> customLayoutResIds = new ArrayList<>();
    public final List<String> tabDescriptions = new ArrayList<>();

    public boolean elevated;

    @Override
    public final boolean hasTabs() { return elevated; }

    @Override
    public final boolean usesCustomTabs() { return hasSavedState; }

    public boolean setupComplete;

    @Override
    public final boolean isLayoutPending() { return setupComplete; }

    public boolean hasSavedState;

    public int currentPage;

    /**
     * The tab restored here becomes the value returned by getInitialPage.
     */
    @Override
    public void restoreTabSelection(int tab) { initialPage = tab; }

    public int initialPage;

    @Override
    public final int getCurrentPage() { return currentPage; }

    @Override
    public final void setCurrentPage(int currentPage) { this.currentPage = currentPage; }

    @Override
    public final void setElevated(boolean elevated) { this.elevated = elevated; }

    @Override
    public final void setHasSavedState(boolean hasSavedState) { this.hasSavedState = hasSavedState; }

    @Override
    public final void setSetupComplete(boolean setupComplete) { this.setupComplete = setupComplete; }

    @Override
    public final void setUpdating(boolean updating) { }

    @Override
    public boolean isAdded() { return false; }

    @CallSuper
    @Override
    public void onRestoreState(@Nullable Bundle savedInstanceState) {
        // In tab mode the tab layout loses its elevation before the pager state is restored. A
        // layout without that id yields null, which is skipped.
        if (isTabMode()) {
            final TabLayout tl = getTabLayout();

            if (tl != null)
                tl.setElevation(0f);
        }

        // Mask 2 tells the Kotlin default-argument bridge to use the default for the second
        // parameter, so the 0 passed here is ignored.
        Pager.DefaultImpls.restoreState$default(this, savedInstanceState, 0, 2, null);
    }

    /**
     * The passed index is ignored; when the intent has no "first_page" extra, -1 is passed
     * instead.
     */
    @Override
    public final void restoreState(@Nullable Bundle savedInstanceState, int iAsIntent) {
        // The first page is always taken from the launching intent
        Pager.DefaultImpls.restoreState(this, savedInstanceState, getIntent().getIntExtra("first_page", -1));
    }

    @Override
    public int getLayoutId() {
        // Not tab mode uses activity_pager; in tab mode, scrollable tabs use
        // activity_tab_pager_fixed and the rest use activity_tab_pager.
        return !isTabMode() ? R.layout.activity_pager :
                Pager.DefaultImpls.isScrollableTabs(this) ? R.layout.activity_tab_pager_fixed : R.layout.activity_tab_pager;
    }

    /** Looks up a view by id, caching it once found. */
    public View getCachedView(@IdRes int id) {
        final Map<Integer, View> viewCache = this.viewCache;
        View view = viewCache.get(id);

        if (view == null) {
            view = findViewById(id);

            if (view != null)
                viewCache.put(id, view);
        }

        return view;
    }

    /**
     * LinkedHashMap keeps views in the order they were first found.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The tab layout is set up again so it matches the new configuration.
        Pager.DefaultImpls.setupTabLayout(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Pager.DefaultImpls.onResume(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pager state is written to the same bundle after the base activity has saved its own.
        Pager.DefaultImpls.saveState(this, outState);
    }

    @Override
    public boolean onBackPressedIntercepted() {
        // The pager handles back only when the base activity did not already consume it.
        return super.onBackPressedIntercepted() || Pager.DefaultImpls.onBackPressedIntercepted(this);
    }

    @Override
    public int getCount() { return getPageItems().size(); }

    /**
     * Throws NullPointerException if called before the ViewPager has an adapter.
     */
    @Override
    public PagerAdapter getAdapter2() { return Objects.requireNonNull(getViewPager().getAdapter()); }

    @Override
    public PagerAdapter createAdapter() { return new PagerFragmentAdapter(this); }

    @Override
    @CallSuper
    public void resetPages(
            final boolean reload,
            final boolean reset) { Pager.DefaultImpls.reloadPages(this, reload, reset); }

    @Override
    public void notifyPagesChanged() { Pager.DefaultImpls.setupTabLayout(this); }

    @Override
    public int getInitialPage() { return initialPage; }

    @Override
    public boolean isScrollableTabs() { return Pager.DefaultImpls.isScrollableTabs(this); }

    @Override
    public int getTabMode() { return Pager.DefaultImpls.getTabMode(this); }

    @Override
    public int getTabGravity() { return Pager.DefaultImpls.getTabGravity(this); }

    @Override
    public boolean moveToFirstPage(boolean smooth) { return Pager.DefaultImpls.moveToFirstPage(this, smooth); }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) { Pager.DefaultImpls.selectPage(this, position); }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The offset is stored before it is sent on, so later reads see the latest value. The
        // current screen gets it first, then every fragment in the map.
        appBarOffset = verticalOffset;

        {
            final ScreenFragment f = getCurrentScreen();

            if (f != null)
                f.onOffsetChanged(appBarLayout, verticalOffset);
        }

        {
            final SparseArray<ScreenFragment> fragments = getFragments();

            for (int i = 0, size = fragments.size(); i < size; i++) {
                final int key = fragments.keyAt(i);
                final ScreenFragment f = fragments.valueAt(i);

                f.onOffsetChanged(appBarLayout, verticalOffset);
            }
        }
    }

    @Override
    public void refresh() { Pager.DefaultImpls.refreshFragments(this); }

    @Override
    public void refreshToolbarState() {
        super.refreshToolbarState();

        // Only when no current screen is set does the fragment of the current page update the
        // toolbar. Pages that have no fragment yet are skipped.
        if (currentScreen == null) {
            final ScreenFragment f = fragments.get(currentPage);

            if (f != null)
                f.updateToolbar();
        }
    }

    @Override
    public void goToPage(int page) { Pager.DefaultImpls.scrollToPage(this, page); }

    @Override
    public void setPageFragment(int page, @NonNull ScreenProvider item, @NonNull ScreenFragment fragment) {
        Pager.DefaultImpls.onPageAdded(item, fragment);
    }

    @Override
    public void inflateTabView(int page, @NonNull View tabLayout, @NonNull View tab, @NonNull Function2<? super Pager, ? super View, Unit> inflate) {
        Pager.DefaultImpls.invokeOnTabView(this, tabLayout, tab, inflate);
    }

    // region Pages

    @Override
    public final void addPage(@NonNull ScreenProvider item, @NonNull String title, int icon, int customLayout, String accessibilityLabel, int accessibilityLabelResId) {
        Pager.DefaultImpls.addPageInternal(this, item, title, icon, customLayout, accessibilityLabel, accessibilityLabelResId);
    }

    @Override
    public final void addPageWithIcon(@NonNull ScreenProvider item, int titleRes, int iconRes, int customLayout, String accessibilityLabel, int accessibilityLabelResId) {
        Pager.DefaultImpls.addPageWithTitleRes(this, item, titleRes, iconRes, customLayout, accessibilityLabel, accessibilityLabelResId);
    }

    @Override
    public final void removePage(@NonNull ScreenProvider item) { Pager.DefaultImpls.selectPageOf(this, item); }

    @Override
    public final int getPageIndex(@NonNull ScreenProvider item) { return Pager.DefaultImpls.indexOfPage(this, item); }

    // endregion

    @Override
    public int getUnselectedTabColor() { return ResourceHelper.getColorResource(this, R.attr.iconInactive); }

    @Override
    public int getSelectedTabColor() { return ResourceHelper.getToolbarAccentColor(this); }

    /**
     * One page is kept on each side of the current page.
     */
    @Override
    public int getOffscreenPageLimit() { return 1; }
}
