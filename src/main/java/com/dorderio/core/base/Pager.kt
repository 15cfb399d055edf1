/*
 * Drives a ViewPager with an optional TabLayout from five parallel lists (pages, titles, icons,
 * custom tab layouts and tab descriptions) and a SparseArray of page fragments keyed by position.
 * restoreState must run first: it registers the pager as its own page listener, sets the adapter,
 * restores the current page and tab colors, and then either sets the pages up at once or leaves
 * that to onResume once the pager is laid out. setupPages loads the lists through reloadPages when
 * they are empty, links the tabs, tints icons and inflates custom tab views. Page changes arrive
 * through onPageSelected, which retints the icons and moves currentPage.
 */
package com.dorderio.core.base

import android.graphics.PorterDuff
import android.os.Bundle
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.asynclayoutinflater.view.AsyncLayoutInflater
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.colorsMatchRgb
import com.dorderio.core.util.onLaidOut
import com.dorderio.core.util.toLowerCaseLocale
import com.google.android.material.tabs.TabLayout
import app.core.canRefresh
import app.core.isAlive
import app.core.isReady
import app.core.logThrowable
import app.core.toolbarActivity
import app.display.ResourceHelper
import app.display.ScreenProvider
import app.display.colorWithAlpha
import com.dorderio.invitations.R

/**
 * Implementers supply the state members and the other OnPageChangeListener callbacks;
 * onPageSelected is routed to selectPage.
 */
interface Pager : ViewPager.OnPageChangeListener
{
    /** Whether the pager is a fragment added to its activity (activities: false, their pages are set up at once). */
    val isHostAdded: Boolean
        get() = hostFragment?.isAdded == true

    // When true, restoreState sets the pages up at once and onResume skips its deferred setup.
    val pagesSetUp: Boolean
    // Null for activity hosts, so isHostAdded is false and host liveness checks below let every
    // step run.
    val hostFragment: Fragment?

    var currentPage: Int
    // Applied to the ViewPager in restoreState.
    val offscreenPageLimit: Int

    // Without tabs, setTabElevation returns false and restoreState passes the tab layout's
    // elevation to setElevated.
    fun hasTabs(): Boolean
    // True makes custom tab layouts inflate synchronously through Tab.setCustomView, and makes
    // setupPages keep the loaded page instead of resetting to initialPage.
    fun usesCustomTabs(): Boolean

    /** Whether another page still fits the tab row as a fixed tab (at most four tabs). */
    fun canAddPage(): Boolean = pageItems.size < 4

    // The five lists are indexed by page position and must stay the same length; addPage,
    // removePage, reloadPages and hasFixedTabs change them together.
    val pageItems: MutableList<ScreenProvider>
    val parentActivity: ToolbarActivity?
    val viewPager: ViewPager
    // When null, every tab step is skipped.
    val tabLayout: TabLayout?
    val fragments: SparseArray<ScreenFragment>
    // reloadPages and removePage notify this adapter when they do not replace the ViewPager's
    // adapter.
    val pagerAdapter: PagerAdapter
    val titles: MutableList<String>
    val iconResIds: MutableList<Int>
    val customLayoutResIds: MutableList<Int>
    val tabDescriptions: MutableList<String?>

    // Set true for the whole of reloadPages.
    fun setUpdating(updating: Boolean)
    // Called with true only at the end of setupPages.
    fun setSetupComplete(complete: Boolean)
    fun setHasSavedState(hasSavedState: Boolean)

    // Used when the ViewPager has no adapter yet, and by reloadPages when recreateAdapter is true.
    fun createAdapter(): PagerAdapter

    // Both colors are applied to tab icons as SRC_IN color filters.
    val unselectedTabColor: Int
    val selectedTabColor: Int

    // Called only when a non-negative page was restored or passed in.
    fun restoreTabSelection(position: Int)

    fun restoreState(savedInstanceState: Bundle?, initialPage: Int = -1)
    {
        // Records only whether a Bundle exists, not what it holds.
        setHasSavedState(savedInstanceState != null)
        viewPager.offscreenPageLimit = offscreenPageLimit
        viewPager.addOnPageChangeListener(this)
        // Mirrors the whole pager horizontally in right-to-left layouts.
        if (ResourceHelper.isRtl)
            viewPager.rotationY = 180f
        if (viewPager.adapter == null)
            viewPager.adapter = createAdapter()
        // A saved "selected_page" wins over the argument; with no Bundle and the default -1, the
        // property initialPage is used and restoreTabSelection is skipped.
        currentPage = savedInstanceState?.getInt("selected_page") ?: initialPage
        if (currentPage < 0)
            currentPage = this.initialPage
        else
            restoreTabSelection(currentPage)
        // When there are no tabs, whether the tab layout currently has elevation decides the
        // elevated state.
        if (!hasTabs())
            setElevated((tabLayout?.elevation ?: 0f) > 0f)

        // Adapt the selected tab colors when the pager is themed differently from the app
        val appAccentColor = ResourceHelper.accentColor(viewPager.context)
        val accentColor = ResourceHelper.accentColorOf(viewPager)
        if (accentColor != appAccentColor) {
            tabLayout?.let { layout ->
                val appHighlightColor = ResourceHelper.highlightColor(layout.context)
                val highlightColor = ResourceHelper.highlightColorOf(layout)
                // Null when the layout has no tab text colors.
                val selectedTextColor = layout.tabTextColors?.getColorForState(intArrayOf(android.R.attr.state_selected), 0)
                if (colorsMatchRgb(appAccentColor, selectedTextColor))
                    // shr 24 and 0xff keeps the alpha byte of the old selected color, e.g.
                    // 0x80FFFFFF gives 128, so only the hue changes to the pager's accent.
                    layout.setTabTextColors(layout.tabTextColors!!.defaultColor, colorWithAlpha(accentColor, selectedTextColor!! shr 24 and 0xff))
                else if (highlightColor != appHighlightColor && colorsMatchRgb(appHighlightColor, selectedTextColor))
                    layout.setTabTextColors(layout.tabTextColors!!.defaultColor, colorWithAlpha(highlightColor, selectedTextColor!! shr 24 and 0xff))
                // The indicator takes the pager's accent whenever that accent differs from the
                // app's.
                layout.setSelectedTabIndicatorColor(accentColor)
            }
        }

        // Activities and already set-up pagers go ahead now; a fragment not yet added waits for
        // onResume.
        if (!isHostAdded || pagesSetUp)
            setupPages()
    }

    fun saveState(outState: Bundle)
    {
        // Same key that restoreState reads back.
        outState.putInt("selected_page", currentPage)
    }

    /**
     * Adds the pages to show, typically with [addPage].
     */
    fun loadPages()

    val count: Int

    val initialPage: Int

    // Relies on equals of the page; -1 when absent.
    fun getPageIndex(page: ScreenProvider): Int = pageItems.indexOf(page)

    fun goToPage(page: Int)
    {
        // With no pages yet only the value is stored, so setup selects it later; otherwise the
        // switch runs after a delay and only while the host fragment is alive (activity hosts
        // always go ahead).
        if (count == 0)
            currentPage = page
        else
            runAfterDelay {
                if (hostFragment?.isAlive != false)
                    viewPager.setCurrentItem(page)
            }
    }

    fun notifyPagesChanged()

    // Overrides must still invoke callback, which attaches the view and counts down pending
    // inflations; until it does, the tab row stays invisible.
    fun inflateTabView(position: Int, view: View, tabView: View, callback: Pager.(View) -> Unit) {
        callback(this, view)
    }

    fun addPage(
        page: ScreenProvider,
        title: String = "",
        @DrawableRes iconResId: Int = 0,
        @LayoutRes customLayoutResId: Int = 0,
        tabDescription: String? = null,
        position: Int = -1
    ) {
        // A negative position appends; any other inserts and shifts later entries, and each list
        // gets the same treatment so indices keep matching.
        if (position < 0)
            pageItems += page
        else
            pageItems.add(position, page)
        // Titles are stored lower-cased using the locale.
        val titleL = title.toLowerCaseLocale()
        if (position < 0)
            titles += titleL
        else
            titles.add(position, titleL)
        if (position < 0)
            iconResIds += iconResId
        else
            iconResIds.add(position, iconResId)
        if (position < 0)
            customLayoutResIds += customLayoutResId
        else
            customLayoutResIds.add(position, customLayoutResId)
        if (position < 0)
            tabDescriptions += tabDescription
        else
            tabDescriptions.add(position, tabDescription)
    }

    /**
     * Adds a page whose title is a string resource; a zero [title] gives an empty title.
     */
    fun addPageWithTitleRes(page: ScreenProvider, @StringRes title: Int, @DrawableRes iconResId: Int = 0, @LayoutRes customLayout: Int = 0, tabDescription: String? = null, position: Int = -1) = addPage(page, if (title != 0) ResourceHelper.getString(title) else "", iconResId, customLayout, tabDescription, position)

    /** Called when the fragment of [page] at [position] has been created, before it is added. */
    fun setPageFragment(position: Int, page: ScreenProvider, pageFragment: ScreenFragment) {}

    /**
     * Clears all pages, loads them again with [loadPages] and restores [currentPage].
     */
    @CallSuper
    fun reloadPages(recreateAdapter: Boolean = false, fromInitialPage: Boolean = true) {
        setUpdating(true)

        // Fragments are dropped along with all five lists before reloading.
        fragments.clear()
        pageItems.clear()
        titles.clear()
        iconResIds.clear()
        customLayoutResIds.clear()
        tabDescriptions.clear()

        // When the host fragment is no longer alive the lists stay empty.
        if (hostFragment?.isAlive != false) {
            // Set before loadPages so it starts from the initial page, and again after in case
            // loadPages moved it.
            if (fromInitialPage)
                currentPage = initialPage
            loadPages()
            if (fromInitialPage)
                currentPage = initialPage
            // Clamps an out-of-range page: with 3 pages and currentPage 5, it becomes 0 when
            // starting from the initial page, else 2.
            if (currentPage >= count)
                currentPage = if (fromInitialPage || count == 0) 0 else count - 1
            val newPage = currentPage

            if (recreateAdapter)
                viewPager.adapter = createAdapter()
            else
                pagerAdapter.notifyDataSetChanged()

            setupIconsAndInflateCustomLayouts()

            // Jumps without smooth scrolling; the clamp repeats the one above.
            viewPager.setCurrentItem(if (newPage >= count) { if (fromInitialPage || count == 0) 0 else count - 1 } else newPage, false)

            notifyPagesChanged()
        }

        setUpdating(false)
    }

    fun hasFixedTabs(): Boolean
    {
        // Fixed tabs mean the pages fit on one screen: with 5 tabs per screen, 4 pages give fixed
        // tabs and 5 pages scrollable ones.
        var total = count
        // Pages are loaded temporarily only to count them
        if (total == 0 && hostFragment != null && !isHostAdded) {
            loadPages()
            total = count
            pageItems.clear()
            titles.clear()
            iconResIds.clear()
            customLayoutResIds.clear()
            tabDescriptions.clear()
        }
        return total < getTabsPerScreen()
    }

    fun goToNextPage(): Boolean
    {
        // On the last page nothing changes and false is returned.
        if (currentPage < count - 1) {
            goToPage(currentPage + 1)
            return true
        } else
            return false
    }

    /** The next page; false on the last one. */
    fun nextPage(): Boolean = goToNextPage()

    fun goToPreviousPage(): Boolean
    {
        // On the first page nothing changes and false is returned.
        if (currentPage > 0) {
            goToPage(currentPage - 1)
            return true
        } else
            return false
    }

    /** Back goes to the current page first (a folder or album it shows is left), else to the previous page. */
    fun onBackPressedIntercepted(): Boolean = fragments[currentPage]?.handleBack() == true || goToPreviousPage()

    // Positions without a fragment, and fragments not loaded or unable to refresh, are skipped.
    fun refresh()
    {
        (0 until count)
            .map(fragments::get)
            .filter { it != null && it.isLoaded && it.canRefresh }
            .forEach(ScreenFragment::refresh)
    }

    fun updateTabLayout()
    {
        // Chosen on every call, since page count and tabs per screen can change.
        tabLayout?.tabMode = if (hasFixedTabs()) TabLayout.MODE_FIXED else TabLayout.MODE_SCROLLABLE
        tabLayout?.layoutParams?.height = tabLayoutHeight
        // A tab row exactly 1 pixel high loses its selection indicator.
        if (tabLayout?.layoutParams?.height == 1)
            tabLayout?.setSelectedTabIndicatorHeight(0)
    }

    private fun setupPages()
    {
        // Captured before any reload so a restored page survives when the initial page is not
        // forced.
        var page = currentPage
        val empty = count == 0
        // Added fragment hosts without custom tabs restart from initialPage.
        val fromInitialPage = !usesCustomTabs() && isHostAdded
        // Empty lists are filled through reloadPages, which also notifies page changes while the
        // host is alive, hence the notify below only when not empty.
        if (empty)
            reloadPages(false, fromInitialPage)
        if (fromInitialPage)
            page = currentPage
        // With no pages this clamps to 0.
        if (currentPage >= count)
            currentPage = Math.max(0, count - 1)
        tabLayout?.setupWithViewPager(viewPager)
        setupIconsAndInflateCustomLayouts()
        if (!empty)
            notifyPagesChanged()
        if (count > 0) {
            // Selects the clamped page, e.g. page 7 with 3 pages selects 2.
            onPageSelected(Math.min(page, Math.max(0, count - 1)))
            // Reads as (scrollable tabs and page at least half a screen in) or RTL; with 5 tabs
            // per screen, page 2 or later scrolls the tab strip.
            if (!hasFixedTabs() && page >= getTabsPerScreen() / 2 || ResourceHelper.isRtl)
                runAfterDelay(100) { tabLayout?.setScrollPosition(currentPage, 0f, false) }
        }
        setSetupComplete(true)
    }

    private fun setupIconsAndInflateCustomLayouts()
    {
        if ((tabLayout?.tabCount ?: 0) > 0) {
            // Kept so custom tab text views get the same colors as the standard tabs.
            val tabTextColors = tabLayout!!.tabTextColors

            tabDescriptions.forEachIndexed { i, contentDescription ->
                tabLayout?.getTabAt(i)?.contentDescription = contentDescription
            }

            iconResIds.forEachIndexed { index, iconResId ->
                if (iconResId != 0) {
                    tabLayout?.getTabAt(index)?.apply {
                        // Loaded with the host fragment's activity, or parentActivity for activity
                        // hosts; only the current page's icon gets the selected color.
                        icon = ResourceHelper.loadDrawable(hostFragment?.activity ?: parentActivity, iconResId).apply {
                            setColorFilter(if (index == currentPage) selectedTabColor else unselectedTabColor, PorterDuff.Mode.SRC_IN)
                        }
                    }
                }
            }

            // Counts custom tab layouts still being inflated; the callback that brings it back to
            // zero shows the tabs again and scrolls the tab strip once layout is done.
            val lock = Any()
            // Raised before each inflation starts, so a callback finishing early cannot reach zero
            // while other tabs are still pending.
            var pendingInflation = 0

            if (hostFragment?.isAlive != false) {
                customLayoutResIds.forEachIndexed { i, customLayoutResId ->
                    if (customLayoutResId != 0) {
                        try {
                            synchronized(lock) { pendingInflation++ }
                            val tab = tabLayout?.getTabAt(i)

                            // Recolors the tab's text1 view; when the tab has no custom view yet,
                            // it copies the description and text into the tab and attaches the
                            // view, then counts down and, at zero, shows the tabs and scrolls them
                            // like setupPages does.
                            val callback: Pager.(View) -> Unit = { view ->
                                val tv = view.findViewById<View>(android.R.id.text1) as? TextView

                                tv?.setTextColor(tabTextColors)

                                if (tab?.customView == null) {
                                    try {
                                        tab?.contentDescription = tabDescriptions.getOrNull(i)
                                    } catch (t: Throwable) {
                                        logThrowable(6, t)
                                    }
                                    tv?.let {
                                        try {
                                            tab?.text = it.text
                                        } catch (t: Throwable) {
                                            logThrowable(6, t)
                                        }
                                    }
                                    tab?.customView = view
                                }

                                synchronized(lock) { pendingInflation-- }
                                if (pendingInflation == 0) {
                                    if (tabLayout?.visibility == View.INVISIBLE)
                                        tabLayout?.visibility = View.VISIBLE
                                    tabLayout?.runAfterLayout {
                                        if (!hasFixedTabs() && currentPage >= getTabsPerScreen() / 2 || ResourceHelper.isRtl)
                                            tabLayout?.setScrollPosition(currentPage, 0f, false)
                                    }
                                }
                            }

                            // setCustomView inflates at once, so the callback finds the custom
                            // view already set and only recolors the text and counts down.
                            if (usesCustomTabs()) {
                                tab?.setCustomView(customLayoutResId)?.customView?.let { customView ->
                                    (customView.parent as? ViewGroup)?.let {
                                        inflateTabView(i, customView, it, callback)
                                    }
                                }
                            } else {
                                // Otherwise the layout is inflated off the main thread into the
                                // tab's view, and the callback attaches it as the custom view.
                                val v = tab?.view as? ViewGroup

                                if (tab != null && v != null)
                                {
                                    AsyncLayoutInflater(v.context)
                                    .inflate(customLayoutResId, v) { inflated, _, parent ->
                                        parent?.let { inflateTabView(i, inflated, it, callback) }
                                    }
                                }
                            }
                        } catch (t: Throwable) {
                            // A failing tab is logged at level 6 and the remaining tabs still get
                            // their layouts.
                            logThrowable(6, t)
                        }
                    }
                }
            }

            // Tabs stay hidden while custom layouts are still being inflated
            if (pendingInflation > 0)
                // INVISIBLE keeps the tab row's space in the layout while hiding it.
                tabLayout?.visibility = View.INVISIBLE
        }
    }

    fun setElevated(elevated: Boolean)

    /** Raises the tabs over the content (or lowers them); false when there are no tabs. */
    fun updateTabElevation(elevated: Boolean): Boolean = setTabElevation(elevated)

    // Returns whether there were tabs to change; elevation is the toolbar's or zero.
    fun setTabElevation(elevated: Boolean) = if (hasTabs()) {
        tabLayout?.elevation = if (elevated) ResourceHelper.toolbarElevation else 0f
        true
    } else
        false

    override fun onPageSelected(position: Int) = selectPage(position)

    /** Tints the tab of [position] as selected and makes it the current page. */
    fun selectPage(position: Int)
    {
        // Reselecting the current page changes nothing.
        if (position != currentPage) {
            // The previously selected tab icon goes back to the unselected color
            tabLayout?.getTabAt(currentPage)?.icon?.setColorFilter(unselectedTabColor, PorterDuff.Mode.SRC_IN)

            tabLayout?.getTabAt(position)?.icon?.setColorFilter(selectedTabColor, PorterDuff.Mode.SRC_IN)

            currentPage = position
        }
    }

    /** Shows the page of [page], when the pager has it. */
    fun showPage(page: ScreenProvider) = selectPageOf(page)

    /** Removes the page of [page] with its fragment, when the pager has it. */
    fun removePage(page: ScreenProvider) {
        // An unknown page returns without changes.
        val index = getPageIndex(page)
        if (index < 0)
            return
        pageItems.removeAt(index)
        titles.removeAt(index)
        iconResIds.removeAt(index)
        customLayoutResIds.removeAt(index)
        tabDescriptions.removeAt(index)
        // The fragments of the later pages move down one position.
        val moved = (0 until fragments.size()).map { fragments.keyAt(it) to fragments.valueAt(it) }
        fragments.clear()
        moved.forEach { (position, fragment) -> if (position != index) fragments.put(if (position > index) position - 1 else position, fragment) }
        // Keeps currentPage in range, at 0 when no pages remain.
        if (currentPage >= count)
            currentPage = maxOf(count - 1, 0)
        pagerAdapter.notifyDataSetChanged()
        notifyPagesChanged()
    }

    fun selectPageOf(page: ScreenProvider?)
    {
        // A null page returns at once; the current page or an unknown one changes nothing.
        val index = getPageIndex(page ?: return)

        if (index > -1 && index != currentPage)
            goToPage(index)
    }

    fun onResume() {
        if (isHostAdded && !pagesSetUp)
            // Deferred setup waits until the pager is laid out, then a further short delay.
            viewPager.onLaidOut(hostFragment) { runAfterDelay(10) { setupPages() } }
    }

    fun isCurrentFragmentReady(): Boolean
    {
        // A page without a fragment counts as not ready.
        val fragment = fragments[currentPage]

        return fragment?.isReady ?: false
    }

    // Large tablets fit 9 tabs in landscape and 6 in portrait, tablets 7 and 5, screens at most
    // 240 dp wide 4, and others 5.
    fun getTabsPerScreen(): Int
    {
        if (ResourceHelper.getBoolResource(R.bool.is_large_tablet))
            return if ((hostFragment?.toolbarActivity ?: parentActivity)?.isLandscape == true)
                9
            else
                6
        else if (ResourceHelper.getBoolResource(R.bool.is_tablet))
            return if ((hostFragment?.toolbarActivity ?: parentActivity)?.isLandscape == true)
                7
            else
                5
        else if (ResourceHelper.resourcesConfiguration.smallestScreenWidthDp <= 240)
            return 4
        else
            return 5
    }

    /**
     * Tabs with both an icon and a title, or with a custom layout, get one and a half times the
     * normal height.
     */
    val tabLayoutHeight: Int
        get() {
            // E.g. a 48 px tab height becomes 72 px when the taller tabs apply.
            val tabH = ResourceHelper.getDimenPixelSize(R.dimen.tab_layout_height)

            // Walks the icon list and checks each index's title and, when present, its custom
            // layout.
            if ((0 until iconResIds.size).any { index ->
                    (iconResIds[index] > 0 && titles[index].isNotEmpty()) || (index < customLayoutResIds.size && customLayoutResIds[index] > 0)
                }
            )
                return tabH * 3 / 2

            return tabH
        }
}
