package com.dorderio.core.fragment

import android.content.res.Configuration
import android.os.Bundle
import android.util.SparseArray
import androidx.annotation.CallSuper
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.app.fragments.ImportPdf
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.util.onLayoutChange
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import app.core.isViewAvailable
import app.display.ScreenProvider
import app.display.getFragmentAccentColor
import app.display.getFragmentColor
import com.dorderio.invitations.R

/**
 * Hosts a ViewPager whose pages are ScreenProviders, with titles, ids, icons and descriptions kept
 * in parallel lists indexed by page position.
 */
abstract class PagerScreenFragment : ScreenFragment(), Pager {

    /**
     * A value of -1 means no position is waiting to be applied.
     */
    var pendingPosition = -1
    var pendingPage: ScreenProvider? = null

    final override val fragments = SparseArray<ScreenFragment>()

    final override val pages = mutableListOf<ScreenProvider>()

    final override val pageTitles = mutableListOf<String>()

    final override val pageIds = mutableListOf<Int>()

    final override val pageIcons = mutableListOf<Int>()

    final override val pageDescriptions = mutableListOf<String>()

    override var previousPage = 0

    final override var currentPage = 0

    final override var hasSavedState = false

    final override var isSetupComplete = false

    final override var isElevated = false

    final override var autoUpdateEnabled = false

    override val selectedTabColor: Int get() = getFragmentAccentColor(this)

    override val unselectedTabColor: Int get() = getFragmentColor(this, R.attr.iconInactive)

    override val customTabLayout: TabLayout? get() = view?.findViewById(R.id.tl)

    /**
     * Throws if called before the view exists or when the layout has no R.id.vp.
     */
    override val viewPager: ViewPager get() = view?.findViewById<ViewPager>(R.id.vp)!!

    override val adapter: PagerAdapter get() = viewPager.adapter!!

    override fun createAdapter(): PagerAdapter = PagerFragmentAdapter(this)

    override fun getCount() = pages.size

    /**
     * Tabs are off by default, so the plain pager layout is used unless a subclass overrides
     * hasTabs.
     */
    override fun getLayoutResId() = if (!hasTabs()) R.layout.fragment_pager
        else if (hasFixedTabs()) R.layout.fragment_tab_pager_fixed else R.layout.fragment_tab_pager

    open fun hasTabs() = false

    @CallSuper
    override fun resetPages(reload: Boolean, clearFragments: Boolean) = super.resetPages(reload, clearFragments)

    override fun onCreateView(savedInstanceState: Bundle?) = restoreState(savedInstanceState)

    /**
     * The firstPage passed in is ignored and replaced by the "first_page" argument, or -1 when it
     * is absent.
     */
    final override fun restoreState(savedInstanceState: Bundle?, firstPage: Int) =
        super.restoreState(savedInstanceState, arguments?.getInt("first_page", -1) ?: -1)

    /**
     * The pager's back handling runs only when ScreenFragment's own handling returns false.
     */
    override fun handleBack() = super<ScreenFragment>.handleBack() || super<Pager>.handleBack()

    // Without a view the position is remembered and applied in onResume
    override fun scrollToPosition(position: Int) {
        if (isViewAvailable(this))
            super.scrollToPosition(position)
        else
            pendingPosition = position
    }

    final override fun scrollToPage(page: ScreenProvider) {
        if (isViewAvailable(this))
            super.scrollToPage(page)
        else
            pendingPage = page
    }

    override fun setCurrentUserVisible(bool: Boolean) {
        fragments[currentPage]?.userVisibleHint = bool
    }

    override fun onStart2() {
        super.onStart2()
        // A top-level pager passes onStart2 on to its current page.
        if (parentScreen == null)
            fragments[currentPage]?.onStart2()
    }

    override fun onResume() {
        super.onResume()

        if (!wasDestroyed)
            resumePages()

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
                    // The view is available here, so this reaches the pager's real scroll.
                    scrollToPage(pendingPage!!)
                    pendingPage = null
                }
            }
    }

    override fun shouldShowToolbar() = true

    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        super.onOffsetChanged(appBarLayout, verticalOffset)

        // Every page fragment created so far gets the app bar offset, not only the visible one.
        for (i in 0 until fragments.size()) {
            val key = fragments.keyAt(i)
            val fragment = fragments.valueAt(i)

            fragment.onOffsetChanged(appBarLayout, verticalOffset)
        }
    }

    override fun isPdfImport() = this is ImportPdf

    final override val fragment: Fragment get() = this

    final override val toolbarActivity: ToolbarActivity? get() = null

    override val offscreenPageLimit: Int get() = 1

    override fun isNested() = false

    override fun onPageScrollStateChanged(state: Int) {}

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Rebuilds the tabs so they match the new configuration.
        setupTabLayout()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        saveState(outState)
    }

}
