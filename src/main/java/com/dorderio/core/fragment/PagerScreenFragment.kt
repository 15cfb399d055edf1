package com.dorderio.core.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.util.onLayoutChange
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import app.core.isViewAvailable
import app.display.ScreenProvider
import app.display.getFragmentAccentColor
import app.display.getAttributeColor
import com.dorderio.invitations.R

/**
 * Hosts a ViewPager whose pages are ScreenProviders, with titles, icons, custom tab layouts and
 * descriptions kept in parallel lists indexed by page position (see [Pager]).
 */
abstract class PagerScreenFragment : ScreenFragment(), Pager {

    /**
     * A value of -1 means no position is waiting to be applied.
     */
    var pendingPosition = -1
    var pendingPage: ScreenProvider? = null

    final override val fragments = SparseArray<ScreenFragment>()

    final override val pageItems = mutableListOf<ScreenProvider>()

    final override val titles = mutableListOf<String>()

    final override val iconResIds = mutableListOf<Int>()

    final override val customLayoutResIds = mutableListOf<Int>()

    final override val tabDescriptions = mutableListOf<String?>()

    override var currentPage = 0

    var hasSavedState = false
        private set

    var isSetupComplete = false
        private set

    var isUpdating = false
        private set

    var isElevated = false
        private set

    override val pagesSetUp: Boolean get() = isSetupComplete

    override fun setSetupComplete(complete: Boolean) {
        isSetupComplete = complete
    }

    override fun setHasSavedState(hasSavedState: Boolean) {
        this.hasSavedState = hasSavedState
    }

    override fun setUpdating(updating: Boolean) {
        isUpdating = updating
    }

    override fun setElevated(elevated: Boolean) {
        isElevated = elevated
        setTabElevation(elevated)
    }

    override val selectedTabColor: Int get() = getFragmentAccentColor(this)

    override val unselectedTabColor: Int get() = getAttributeColor(context, R.attr.iconInactive, android.graphics.Color.GRAY)

    override val tabLayout: TabLayout? get() = view?.findViewById(R.id.tl)

    /**
     * Throws if called before the view exists or when the layout has no R.id.vp.
     */
    override val viewPager: ViewPager get() = view?.findViewById<ViewPager>(R.id.vp)!!

    override val pagerAdapter: PagerAdapter get() = viewPager.adapter!!

    override fun createAdapter(): PagerAdapter = PagerFragmentAdapter(this)

    override val count: Int get() = pageItems.size

    /** The page shown first: the "first_page" argument, else the first page. */
    override val initialPage: Int get() = arguments?.getInt("first_page", 0) ?: 0

    override val hostFragment: Fragment get() = this

    override val parentActivity: ToolbarActivity? get() = toolbarActivity

    override val offscreenPageLimit: Int get() = 1

    /** Whether pages beside the shown one are loaded ahead. */
    open val preloadEnabled: Boolean get() = offscreenPageLimit > 1

    /** Whether the pages can be changed by sliding. */
    open val slideEnabled: Boolean get() = !pagerDisabled

    /** Whether the pager shows a tab layout; subclasses with tabs override either form. */
    open fun hasTabLayout(): Boolean = false

    open val hasTabLayout: Boolean get() = hasTabLayout()

    override fun hasTabs() = hasTabLayout

    /** Whether the tabs scroll rather than share the width; by default when they do not all fit. */
    open val scrollableTabs: Boolean get() = !hasFixedTabs()

    override fun usesCustomTabs() = customLayoutResIds.any { it != 0 }

    /** Called for each tab once the tab layout is set up, to style it. */
    open fun customizeTab(tab: TabLayout.Tab, position: Int) {}

    override fun restoreTabSelection(position: Int) {
        tabLayout?.getTabAt(position)?.select()
    }

    override fun notifyPagesChanged() {
        updateTabLayout()
        val layout = tabLayout ?: return
        for (i in 0 until layout.tabCount)
            layout.getTabAt(i)?.let { customizeTab(it, i) }
    }

    /**
     * Tabs are off by default, so the plain pager layout is used unless a subclass has tabs.
     */
    override val layoutResId: Int
        get() = if (!hasTabs()) R.layout.fragment_pager
        else if (!scrollableTabs) R.layout.fragment_tab_pager_fixed else R.layout.fragment_tab_pager

    override fun onCreateView(savedInstanceState: Bundle?) = restoreState(savedInstanceState, initialPage)

    /**
     * The pager's back handling runs only when ScreenFragment's own handling returns false.
     */
    override fun handleBack() = super.handleBack() || onBackPressedIntercepted()

    /** Shows the page at [position]; without a view it is remembered and applied in onResume. */
    open fun scrollToPosition(position: Int) {
        if (isViewAvailable(this))
            goToPage(position)
        else
            pendingPosition = position
    }

    /** Shows [page]; without a view it is remembered and applied in onResume. */
    fun scrollToPage(page: ScreenProvider) {
        if (isViewAvailable(this))
            selectPageOf(page)
        else
            pendingPage = page
    }

    /** Tells the current page whether the user sees it. */
    open fun setCurrentUserVisible(visible: Boolean) {
        fragments[currentPage]?.setVisibleToUser(visible)
    }

    override fun setVisibleToUser(visible: Boolean) {
        super.setVisibleToUser(visible)
        setCurrentUserVisible(visible)
    }

    override fun refresh() = super<Pager>.refresh()

    override fun onStart2() {
        super.onStart2()
        // A top-level pager passes onStart2 on to its current page.
        if (parentScreen == null)
            fragments[currentPage]?.onStart2()
    }

    override fun onResume() {
        super<ScreenFragment>.onResume()

        if (!wasDestroyed)
            super<Pager>.onResume()

        // Apply a page selection requested while the view was unavailable once the pager has been laid out
        if (!wasDestroyed && (pendingPosition > -1 || pendingPage != null))
            // The position is checked before the page, so if both are pending only the position is
            // applied on this layout pass.
            viewPager.onLayoutChange(this) { pager ->
                if (pendingPosition > -1) {
                    // Jumps without a smooth scroll animation.
                    pager.setCurrentItem(pendingPosition, false)
                    pendingPosition = -1
                } else {
                    pendingPage?.let { selectPageOf(it) }
                    pendingPage = null
                }
            }
    }

    override fun shouldShowToolbar() = true

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Every page fragment created so far gets the app bar offset, not only the visible one.
        for (i in 0 until fragments.size())
            fragments.valueAt(i)?.onOffsetChanged(appBarLayout, verticalOffset)
    }

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Rebuilds the tabs so they match the new configuration.
        if (isSetupComplete)
            notifyPagesChanged()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveState(outState)
    }
}
