/*
 * Shows the brand asset tabs in a pager and passes search, tab and launch-argument state into each
 * page. onCreate restores the search query and reads "argAction" and "argBrandKitContext" from the
 * arguments into brandKitContext and the intent action fields. loadPages then adds five tabs, and
 * setPageFragment copies the host's arguments, the chosen action, a context ordinal and the
 * current query into each page fragment. The context button in the tab header opens a selector
 * whose result goes to BrandAssetsContextListener. Views found through findCachedView stay in
 * viewCache until the view is destroyed.
 */
package com.dorderio.app.fragments.library;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;

import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.Screen;
import com.dorderio.app.model.Event;
import com.dorderio.app.model.VideoPart;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.utilities.test.brandKit;
import com.dorderio.core.activity.ToolbarActivity;
import com.dorderio.core.base.Pager;
import com.dorderio.core.fragment.PagerScreenFragment;
import com.dorderio.core.fragment.ScreenFragment;
import com.dorderio.core.util.HelpersKt;
import com.dorderio.core.util.Search;
import com.dorderio.core.view.Button;
import com.dorderio.invitations.R;

import app.callbacks2.Analytics;
import app.display.ResourceHelper;
import app.display.ScreenProvider;
import app.core.AppLogger;
import app.core.FragmentUtils;
import app.core.Searchable;
import app.util.MapHelpers;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BrandAssets extends PagerScreenFragment implements Searchable {
    public BrandAssets() {
        // The starting context follows the stored company-assets flag, so a new instance begins in
        // one of the two manage contexts until onCreate or the selector changes it.
        this.brandKitContext = UsageKt.getShowCompanyAssets() ? BrandKitContext.MANAGE_COMPANY_ASSETS : BrandKitContext.MANAGE_USER_ASSETS;
    }

    @Override
    public boolean hasTabLayout() {
        return true;
    }

    @Override
    public boolean isSearchVisible() {
        return true;
    }

    public final Screen screen = Screen.BRAND_ASSETS;

    public String query = "";
    public boolean initialPageFromIntent;

    public VideoPart.Type videoPartActionFromIntent;

    public String brandAssetActionFromIntent;

    public BrandKitContext brandKitContext;

    /**
     * Keeps the stored company flag in step with the context, so the next instance's constructor
     * starts on the same side.
     */
    public final void setBrandKitContext(BrandKitContext brandKitContext) {
        this.brandKitContext = brandKitContext;
        UsageKt.setShowCompanyAssets(brandKitContext.isCompany());
    }

    @Override
    public void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        // Starts with a flat tab row; updateTabElevation also flattens the container of the
        // context button.
        updateTabElevation(false);

        // Editor contexts paint the pager with the primary color.
        if (brandKitContext.isEditor())
            getViewPager().setBackgroundColor(ResourceHelper.getPrimaryColor(this));

        {
            // The button label shows which side is active: workspace assets for company contexts,
            // my assets otherwise.
            final Button bContext = (Button) findCachedView(R.id.bContext);
            if (bContext != null)
                bContext.setText(brandKitContext.isCompany() ? R.string.workspace_assets : R.string.my_assets);
        }
        {
            final Button bContext = (Button) findCachedView(R.id.bContext);
            if (bContext != null)
                bContext.setOnClickListener(view -> {
                    // The activity is read at click time, so a click after the fragment is
                    // detached does nothing.
                    final FragmentActivity activity = getActivity();
                    if (activity != null)
                        UtilsKt.selectBrandKitContext(activity, false, brandKitContext, new BrandAssetsContextListener(this));
                });
        }
    }

    /** Lets the user switch between their own assets and the workspace's. */
    public static void onManageClick(BrandAssets fragment, View view) {
        // Opens the same selector as the context button's click listener, with the fragment passed
        // in explicitly.
        final FragmentActivity activity = fragment.getActivity();
        if (activity != null)
            UtilsKt.selectBrandKitContext(activity, false, fragment.brandKitContext, new BrandAssetsContextListener(fragment));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // query is restored before anything reads it; setPageFragment later hands it to each page.
        Searchable.DefaultImpls.restoreQuery(this, getArguments(), savedInstanceState);

        final Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey("argAction")) {
            // The action has the form "<isCompany>[:<action>]"
            final Bundle actionArguments = getArguments();
            final String actionFromIntent = actionArguments == null ? null : actionArguments.getString("argAction");
            // Example: "true:image" splits into ["true", "image"]; the first part picks the
            // company side, and the second, upper-cased to "IMAGE", is tried as a VideoPart.Type
            // name. "false" alone switches to the user side and only opens the videos tab.
            final List<String> parts = actionFromIntent == null ? null : StringsKt.split(actionFromIntent, new char[]{':'}, false, 0);
            if (!(parts == null || parts.isEmpty())) {
                // Only the exact text "true" picks the company side; any other first part, "TRUE"
                // included, picks the user side.
                setBrandKitContext(brandKitContext.withCompany(Intrinsics.areEqual(CollectionsKt.first(parts), "true")));
                initialPageFromIntent = true;
                if (parts.size() > 1) {
                    final String part2 = HelpersKt.getUpperCaseUs(parts.get(1));
                    // These two names are brand asset actions and are kept as text; any other name
                    // must match a VideoPart.Type constant.
                    if (Intrinsics.areEqual(part2, "ADD") || Intrinsics.areEqual(part2, "ADD_EXTRA"))
                        brandAssetActionFromIntent = part2;
                    else {
                        try {
                            videoPartActionFromIntent = VideoPart.Type.valueOf(part2);
                        } catch (final Throwable t) {
                            // An unknown name is logged at priority 6 and dropped; the videos tab
                            // still opens because initialPageFromIntent is already set.
                            AppLogger.logThrowable(6, t);
                        }
                    }
                }
            }
        }

        // An explicit context ordinal is applied after the action, so it overrides the side chosen
        // from argAction. The ordinal must lie within BrandKitContext.values(), or the array
        // lookup throws.
        final Bundle contextArguments = getArguments();
        if (contextArguments != null && contextArguments.containsKey("argBrandKitContext"))
            setBrandKitContext(BrandKitContext.values()[FragmentUtils.ensureArguments(this).getInt("argBrandKitContext")]);
    }

    @Override
    public int getLayoutId() {
        // In the company flow the layout depends on whether a page can be added; other flows use
        // the parent's layout.
        return UsageKt.isCompanyFlow() ? Pager.DefaultImpls.canAddPage(this) ? R.layout.fragment_brand_assets_fixed_tabs : R.layout.fragment_brand_assets : super.getLayoutId();
    }

    @Override
    public void loadPages() {
        // This order fixes the tab positions 0 to 4: brand kit, texts, images, elements, videos.
        // Each tab also gets a key built from a readable or plural name.
        addPageWithTitleRes(Screen.BRAND_KIT, R.string.brand_kit, 0, 0, brandKit.button.INSTANCE.key(Screen.BRAND_KIT.readableName()), -1);
        addPageWithTitleRes(Screen.BRAND_KIT_TEXTS, R.string.text, 0, 0, brandKit.button.INSTANCE.key(BrandKitAssetType.TEXT.getPluralName()), -1);
        addPageWithTitleRes(Screen.BRAND_KIT_IMAGES, R.string.images, 0, 0, brandKit.button.INSTANCE.key(BrandKitAssetType.IMAGE.getPluralName()), -1);
        addPageWithTitleRes(Screen.BRAND_KIT_ICONS, R.string.elements, 0, 0, brandKit.button.INSTANCE.key(BrandKitAssetType.ICON.getPluralName()), -1);
        addPageWithTitleRes(Screen.BRAND_KIT_VIDEOS, R.string.videos, 0, 0, brandKit.button.INSTANCE.key(BrandKitAssetType.VIDEO.getPluralName()), -1);
    }

    /**
     * Index 4 is the fifth page added in loadPages, BRAND_KIT_VIDEOS.
     */
    @Override
    public int getInitialPage() {
        // An action from the intent opens the videos tab
        return initialPageFromIntent ? 4 : getCurrentPage();
    }

    @Override
    public void setPageFragment(final int position, final ScreenProvider screen, final ScreenFragment fragment) {
        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Every page gets a copy of all host arguments; only the videos page then has its
            // action replaced.
            FragmentUtils.ensureArguments(fragment).putAll(arguments);

            // The video part type travels as an int ordinal and the asset action as a string, both
            // under "argAction"; with neither, the copied raw action string is removed from the
            // page.
            if (screen == Screen.BRAND_KIT_VIDEOS && initialPageFromIntent) {
                if (videoPartActionFromIntent != null)
                    (FragmentUtils.ensureArguments(fragment)).putInt("argAction", videoPartActionFromIntent.ordinal());
                else if (brandAssetActionFromIntent != null)
                    (FragmentUtils.ensureArguments(fragment)).putString("argAction", brandAssetActionFromIntent);
                else
                    (FragmentUtils.ensureArguments(fragment)).remove("argAction");
                // Dropping argAction from the host arguments keeps pages set up after this from
                // receiving the launch action again.
                arguments.remove("argAction");
            }
            // A context for which isManager() is false is replaced by MANAGE_COMPANY_ASSETS or
            // MANAGE_USER_ASSETS, chosen by isCompany(), and the page receives its ordinal.
            FragmentUtils.ensureArguments(fragment).putInt("argBrandKitContext", (brandKitContext.isManager() ? brandKitContext : (brandKitContext.isCompany() ? BrandKitContext.MANAGE_COMPANY_ASSETS : BrandKitContext.MANAGE_USER_ASSETS)).ordinal());
            (FragmentUtils.ensureArguments(fragment)).putString("search_query", query);
        }
    }

    @Override
    public Search.Submit submitFor(Object item) {
        return Searchable.DefaultImpls.submitFor(this, item);
    }

    @Override
    public boolean updateTabElevation(final boolean elevated) {
        // The shared pager logic decides whether elevation changed; only then is the context
        // button's container raised to the toolbar elevation or set to 0.
        if (Pager.DefaultImpls.updateTabElevation(this, elevated)) {
            final Button bContext = (Button) findCachedView(R.id.bContext);
            final ViewParent parent = bContext != null ? bContext.getParent() : null;
            final View parentView = parent instanceof View ? (View) parent : null;
            if (parentView != null)
                parentView.setElevation(elevated ? ResourceHelper.getToolbarElevation() : 0f);
            return true;
        }
        return false;
    }

    @Override
    public String getQuery() {
        return query;
    }

    @Override
    public void setQuery(String query) {
        this.query = query;
    }

    @Override
    public final ScreenProvider getScreen() {
        return this.screen;
    }

    @Override
    public List<Object> getResults(final String query) {
        Searchable.DefaultImpls.getResults(this, query);
        return null;
    }

    @Override
    public Object[] getSuggestions(final String query) {
        Searchable.DefaultImpls.getSuggestions(this, query);
        return null;
    }

    @Override
    public boolean searchPager(final PagerScreenFragment pagerFragment, final String query, boolean details) {
        return Searchable.DefaultImpls.searchPager(this, pagerFragment, query, details);
    }

    @Override
    public boolean matchesQuery(final String query, final String item) {
        return Searchable.DefaultImpls.matchesQuery(this, query, item);
    }

    @Override
    public boolean isValidQuery(final String query) {
        return Searchable.DefaultImpls.isValidQuery(this, query);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return Searchable.DefaultImpls.searchPager(this, this, query, false);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        Searchable.DefaultImpls.onQueryTextChange(this, newText);
        return false;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean isCaseSensitive() {
        return false;
    }

    @Override
    public void onSuggestionSelected(String query) {
    }

    @Override
    public long getQueryTime() {
        return 200L;
    }

    /**
     * Keyed by view id; holds views from the current view hierarchy and is emptied in
     * onDestroyView so no cached view outlives it.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<>();

    @Override
    public void onPageSelected(int position) {
        // Reselecting the current tab logs nothing; a change logs the new tab's name in lower
        // case.
        if (position != getCurrentPage()) {
            Analytics.logEvent("Switched brand tab", MapHelpers.mapOf(new Pair<>("tab", HelpersKt.toLowerCaseUs(getPageItems().get(position).getName()))));
        }
        // Page selection runs whether or not the event was logged.
        Pager.DefaultImpls.selectPage(this, position);
    }

    public final void onEventMainThread(final Event event) {
        // Events are handed to the toolbar activity; with none attached the event is dropped.
        final ToolbarActivity toolbarActivity = FragmentUtils.getToolbarActivity(this);
        if (toolbarActivity != null) {
            UtilsKt.handleEvent(toolbarActivity, event);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the query beside the parent's state so onCreate can restore it after recreation.
        Searchable.DefaultImpls.saveQuery(this, outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCache.clear();
    }

    /**
     * Returns the cached view for id, or searches the current root and caches a hit. Misses are
     * not cached, so they are searched again on each call, and the result is null while no root
     * view exists.
     */
    public View findCachedView(int id) {
        View view = viewCache.get(id);
        if (view == null) {
            final View root = getView();
            if (root == null)
                return null;
            view = root.findViewById(id);
            if (view != null)
                viewCache.put(id, view);
        }
        return view;
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void restoreTabSelection(int i) {
        // Restoring a tab only sets the current page index.
        setCurrentPage(i);
    }
}
