/*
 * Hosts a set of screen fragments in a ViewPager, optionally with a tab bar, and keeps the pager's
 * per-activity state in public fields. Almost every Pager method forwards to Pager.DefaultImpls
 * with this activity as the pager, so that shared logic reads and writes these fields through the
 * getters and setters here. Lifecycle callbacks drive it: onRestoreState flattens the tabs and
 * restores the starting page, onResume and onSaveInstanceState forward to the pager, and
 * configuration changes refresh the tabs only after setup is complete. Subclasses supply pages by
 * overriding addPages or loadPages.
 */
package com.dorderio.core.activity;

import android.content.res.Configuration;
import android.graphics.Color;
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

/**
 * An activity whose content is a ViewPager of screens (see {@link Pager}): subclasses add their pages
 * in {@link #loadPages()}. With {@link #isTabMode()}, tabs show above the pages.
 */
public abstract class PagerActivity extends ToolbarActivity implements Pager {

    /**
     * Maps each tab to the fragment that is initialized into its slot within the ViewPager
     */
    public final SparseArray<ScreenFragment> fragments = new SparseArray<>();

    /**
     * Registered pages; getCount reports this list's size, so an empty list means an empty pager.
     */
    public final List<ScreenProvider> pageItems = new ArrayList<>();

    /**
     * Tab data returned as-is by the matching getters; usesCustomTabs scans customLayoutResIds.
     */
    public final List<String> titles = new ArrayList<>();
    public final List<Integer> iconResIds = new ArrayList<>();
    public final List<Integer> customLayoutResIds = new ArrayList<>();
    public final List<String> tabDescriptions = new ArrayList<>();

    /**
     * Written only by setElevated, which also pushes the value to the tabs.
     */
    public boolean elevated;

    /**
     * Read by getPagesSetUp and gates updateTabLayout in onConfigurationChanged.
     */
    public boolean setupComplete;

    public boolean hasSavedState;

    /**
     * Also the key refreshToolbarState uses to look up a fragment in fragments.
     */
    public int currentPage;

    /**
     * The page a restored tab selection asks for, applied as the initial page.
     */
    public int initialPage;

    /**
     * Holds views found by getCachedView; nothing in this class removes entries.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @NonNull
    @Override
    public final SparseArray<ScreenFragment> getFragments() { return fragments; }

    @NonNull
    @Override
    public final List<ScreenProvider> getPageItems() { return pageItems; }

    /** Whether the layout shows tabs above the pages; off by default. */
    public boolean isTabMode() { return false; }

    @Nullable
    @Override
    public TabLayout getTabLayout() { return findViewById(R.id.tl); }

    /**
     * Throws NullPointerException if the inflated layout has no view with id vp.
     */
    @NonNull
    @Override
    public ViewPager getViewPager() { return Objects.requireNonNull(findViewById(R.id.vp)); }

    @Override
    public final ToolbarActivity getParentActivity() { return this; }

    /**
     * The host is this activity itself, so there is no host fragment.
     */
    @Nullable
    @Override
    public final Fragment getHostFragment() { return null; }

    @Override
    public boolean isHostAdded() { return Pager.DefaultImpls.isHostAdded(this); }

    @NonNull
    @Override
    public final List<String> getTitles() { return titles; }

    @NonNull
    @Override
    public final List<Integer> getIconResIds() { return iconResIds; }

    @NonNull
    @Override
    public final List<Integer> getCustomLayoutResIds() { return customLayoutResIds; }

    @NonNull
    @Override
    public final List<String> getTabDescriptions() { return tabDescriptions; }

    /**
     * Tabs are shown exactly when tab mode is on.
     */
    @Override
    public boolean hasTabs() { return isTabMode(); }

    @Override
    public boolean usesCustomTabs() {
        // Null and 0 entries count as no custom layout; for example [0, null, someLayout] gives
        // true, while an empty list gives false.
        for (Integer id : customLayoutResIds)
            if (id != null && id != 0)
                return true;
        return false;
    }

    @Override
    public final boolean getPagesSetUp() { return setupComplete; }

    @Override
    public void restoreTabSelection(int tab) { initialPage = tab; }

    @Override
    public int getCurrentPage() { return currentPage; }

    @Override
    public void setCurrentPage(int currentPage) { this.currentPage = currentPage; }

    @Override
    public final void setElevated(boolean elevated) {
        // The field is stored before the elevation is applied, so the stored value is already
        // current while it is being applied.
        this.elevated = elevated;
        // The boolean that setTabElevation returns is ignored here.
        Pager.DefaultImpls.setTabElevation(this, elevated);
    }

    @Override
    public boolean setTabElevation(boolean elevated) { return Pager.DefaultImpls.setTabElevation(this, elevated); }

    @Override
    public final void setHasSavedState(boolean hasSavedState) { this.hasSavedState = hasSavedState; }

    @Override
    public final void setSetupComplete(boolean setupComplete) { this.setupComplete = setupComplete; }

    /**
     * Intentionally empty: this activity keeps no updating state.
     */
    @Override
    public final void setUpdating(boolean updating) { }

    @CallSuper
    @Override
    public void onRestoreState(@Nullable Bundle savedInstanceState) {
        // In tab mode the tab bar is set to zero elevation before the saved state is applied.
        if (isTabMode()) {
            final TabLayout tl = getTabLayout();

            if (tl != null)
                tl.setElevation(0f);
        }

        // Passes the page recorded by restoreTabSelection; restoreState gives the intent extra
        // priority, so restoreTabSelection(2) together with first_page=0 starts on page 0.
        restoreState(savedInstanceState, getInitialPage());
    }

    /**
     * The first page is always taken from the launching intent's "first_page" extra, else the
     * passed page.
     */
    @Override
    public final void restoreState(@Nullable Bundle savedInstanceState, int initialPage) {
        Pager.DefaultImpls.restoreState(this, savedInstanceState, getIntent().getIntExtra("first_page", initialPage));
    }

    @Override
    public void saveState(@NonNull Bundle outState) { Pager.DefaultImpls.saveState(this, outState); }

    @Override
    public int getLayoutId() {
        // Not tab mode uses activity_pager; in tab mode, fixed tabs use activity_tab_pager_fixed
        // and scrollable ones activity_tab_pager.
        return !isTabMode() ? R.layout.activity_pager :
                hasFixedTabs() ? R.layout.activity_tab_pager_fixed : R.layout.activity_tab_pager;
    }

    /** Looks up a view by id, caching it once found. */
    public View getCachedView(@IdRes int id) {
        final Map<Integer, View> viewCache = this.viewCache;
        View view = viewCache.get(id);

        if (view == null) {
            view = findViewById(id);

            // Only found views are cached, so a missing id is searched again on every call.
            if (view != null)
                viewCache.put(id, view);
        }

        return view;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Changes that arrive before setup finishes leave the tabs untouched.
        if (setupComplete)
            updateTabLayout();
    }

    @Override
    public void onResume() {
        super.onResume();
        Pager.DefaultImpls.onResume(this);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super so the pager state goes into the same bundle the framework has already
        // filled.
        saveState(outState);
    }

    @Override
    public boolean onBackPressedIntercepted() {
        // Short-circuits: if the toolbar activity consumes back, the pager's handler never runs.
        return super.onBackPressedIntercepted() || Pager.DefaultImpls.onBackPressedIntercepted(this);
    }

    /** Adds the pages; by default through {@link #addPages()}. */
    @Override
    public void loadPages() { addPages(); }

    /** Subclasses add their pages here (or override {@link #loadPages()}). */
    public void addPages() { }

    @Override
    public int getCount() { return getPageItems().size(); }

    @NonNull
    @Override
    public PagerAdapter getPagerAdapter() { return Objects.requireNonNull(getViewPager().getAdapter()); }

    @NonNull
    @Override
    public PagerAdapter createAdapter() { return new PagerFragmentAdapter(this); }

    @CallSuper
    @Override
    public void reloadPages(boolean recreateAdapter, boolean fromInitialPage) { Pager.DefaultImpls.reloadPages(this, recreateAdapter, fromInitialPage); }

    /**
     * Here a page change only refreshes the tab layout; the adapter is not notified.
     */
    @Override
    public void notifyPagesChanged() { updateTabLayout(); }

    @Override
    public void updateTabLayout() { Pager.DefaultImpls.updateTabLayout(this); }

    @Override
    public int getInitialPage() { return initialPage; }

    @Override
    public boolean hasFixedTabs() { return Pager.DefaultImpls.hasFixedTabs(this); }

    @Override
    public boolean goToNextPage() { return Pager.DefaultImpls.goToNextPage(this); }

    @Override
    public boolean goToPreviousPage() { return Pager.DefaultImpls.goToPreviousPage(this); }

    /**
     * Scroll callbacks are no-ops; only onPageSelected is forwarded.
     */
    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageSelected(int position) { Pager.DefaultImpls.onPageSelected(this, position); }

    @Override
    public void selectPageOf(@Nullable ScreenProvider page) { Pager.DefaultImpls.selectPageOf(this, page); }

    @Override
    public boolean isCurrentFragmentReady() { return Pager.DefaultImpls.isCurrentFragmentReady(this); }

    @Override
    public int getTabsPerScreen() { return Pager.DefaultImpls.getTabsPerScreen(this); }

    @Override
    public int getTabLayoutHeight() { return Pager.DefaultImpls.getTabLayoutHeight(this); }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // The inherited appBarOffset is stored before the screens are notified, so they can read
        // the new value.
        appBarOffset = verticalOffset;

        {
            // The current screen is notified first, then every stored fragment; if the current
            // screen is also stored, it is called twice.
            final ScreenFragment f = getCurrentScreen();

            if (f != null)
                f.onOffsetChanged(appBarLayout, verticalOffset);
        }

        {
            final SparseArray<ScreenFragment> fragments = getFragments();

            for (int i = 0, size = fragments.size(); i < size; i++) {
                final ScreenFragment f = fragments.valueAt(i);

                // SparseArray values may be null, and null entries are skipped.
                if (f != null)
                    f.onOffsetChanged(appBarLayout, verticalOffset);
            }
        }
    }

    @Override
    public void refresh() { Pager.DefaultImpls.refresh(this); }

    @Override
    public void refreshToolbarState() {
        super.refreshToolbarState();

        // Fallback used when there is no current screen: the fragment stored under currentPage
        // updates the toolbar, and nothing happens if that key is absent.
        if (getCurrentScreen() == null) {
            final ScreenFragment f = fragments.get(currentPage);

            if (f != null)
                f.updateToolbar();
        }
    }

    @Override
    public void goToPage(int page) { Pager.DefaultImpls.goToPage(this, page); }

    @Override
    public void setPageFragment(int page, @NonNull ScreenProvider item, @NonNull ScreenFragment fragment) {
        Pager.DefaultImpls.setPageFragment(this, page, item, fragment);
    }

    @Override
    public void inflateTabView(int position, @NonNull View view, @NonNull View tabView, @NonNull Function2<? super Pager, ? super View, Unit> callback) {
        Pager.DefaultImpls.inflateTabView(this, position, view, tabView, callback);
    }

    // region Pages

    @Override
    public void addPage(@NonNull ScreenProvider page, @NonNull String title, int iconResId, int customLayoutResId, @Nullable String tabDescription, int position) {
        Pager.DefaultImpls.addPage(this, page, title, iconResId, customLayoutResId, tabDescription, position);
    }

    @Override
    public void addPageWithTitleRes(@NonNull ScreenProvider page, int title, int iconResId, int customLayout, @Nullable String tabDescription, int position) {
        Pager.DefaultImpls.addPageWithTitleRes(this, page, title, iconResId, customLayout, tabDescription, position);
    }

    @Override
    public int getPageIndex(@NonNull ScreenProvider page) { return Pager.DefaultImpls.getPageIndex(this, page); }

    // endregion

    @Override
    public int getUnselectedTabColor() { return ResourceHelper.getThemeColor(this, R.attr.iconInactive, Color.GRAY); }

    @Override
    public int getSelectedTabColor() { return ResourceHelper.getToolbarAccentColor(this); }

    /**
     * The ViewPager keeps one page on each side of the current page alive.
     */
    @Override
    public int getOffscreenPageLimit() { return 1; }
}
