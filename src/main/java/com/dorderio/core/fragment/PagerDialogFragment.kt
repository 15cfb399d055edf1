/*
 * Dialog fragment that shows a tabbed ViewPager by implementing Pager. It owns the per-page lists
 * and supplies Pager's tab layout, pager view, colors, adapter and layout. Requests to change page
 * before the fragment is ready are stored, then applied in onResume once the pager is laid out.
 * The dialog window spans the full width, and its height wraps the content.
 */
package com.dorderio.core.fragment

import android.app.Dialog
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.SparseArray
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.base.Pager
import com.dorderio.core.util.whenLaidOut
import com.google.android.material.tabs.TabLayout
import app.core.isReady
import app.display.ScreenProvider
import app.display.getAttributeColor
import app.display.getFragmentAccentColor
import app.display.getScreenSurfaceBackground
import com.dorderio.invitations.R

abstract class PagerDialogFragment : DialogScreenFragment(), Pager {
    final override val fragments = SparseArray<ScreenFragment>()

    /**
     * count comes from pageItems; the titles, icons, layouts and descriptions lists hold one entry
     * per page.
     */
    final override val pageItems = mutableListOf<ScreenProvider>()

    final override val titles = mutableListOf<String>()

    final override val iconResIds = mutableListOf<Int>()

    /**
     * usesCustomTabs treats any entry other than 0 in customLayoutResIds as a custom tab layout.
     */
    final override val customLayoutResIds = mutableListOf<Int>()

    final override val tabDescriptions = mutableListOf<String?>()

    override var currentPage = 0

    var pendingPage: ScreenProvider? = null

    /**
     * -1 means no pending position; a pending position is applied before pendingPage.
     */
    var pendingPosition: Int = -1

    private var setupComplete = false

    var hasSavedState = false
        private set

    override val pagesSetUp: Boolean get() = setupComplete

    override fun setSetupComplete(complete: Boolean) {
        setupComplete = complete
    }

    override fun setHasSavedState(hasSavedState: Boolean) {
        this.hasSavedState = hasSavedState
    }

    /**
     * Updating state has no effect on this dialog.
     */
    final override fun setUpdating(updating: Boolean) = Unit

    /** The dialog draws its tabs flat on its surface. */
    override fun setElevated(elevated: Boolean) = Unit

    override val unselectedTabColor: Int get() = getAttributeColor(context, R.attr.iconInactive, Color.GRAY)

    override val selectedTabColor: Int get() = getFragmentAccentColor(this)

    override val tabLayout: TabLayout? get() = view?.findViewById(R.id.tl)

    /** Throws if read before the view exists. */
    override val viewPager: ViewPager get() = view?.findViewById<ViewPager>(R.id.vp)!!

    /**
     * This dialog always reports no parent activity.
     */
    final override val parentActivity: ToolbarActivity? get() = null

    final override val hostFragment: Fragment get() = this

    /**
     * Requires that the pager's adapter has already been set.
     */
    override val pagerAdapter: PagerAdapter get() = viewPager.adapter!!

    override fun createAdapter(): PagerAdapter = PagerFragmentAdapter(this)

    override val count: Int get() = pageItems.size

    /** The page shown first: the "first_page" argument, else the first page. */
    override val initialPage: Int get() = arguments?.getInt("first_page", 0) ?: 0

    /**
     * Keeps one page on each side of the current page.
     */
    override val offscreenPageLimit: Int get() = 1

    override fun hasTabs() = true

    override fun usesCustomTabs() = customLayoutResIds.any { it != 0 }

    override fun restoreTabSelection(position: Int) {
        tabLayout?.getTabAt(position)?.select()
    }

    override fun notifyPagesChanged() = updateTabLayout()

    override val layoutRes: Int get() = R.layout.fragment_wrap_content_pager

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    override fun onPageScrollStateChanged(state: Int) = Unit

    override fun onShowDialog(dialog: Dialog) {
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Before the fragment is ready, only the last requested position is kept.
     */
    open fun scrollToPosition(position: Int) {
        if (isReady)
            goToPage(position)
        else
            pendingPosition = position
    }

    fun scrollToPage(page: ScreenProvider) {
        if (isReady)
            selectPageOf(page)
        else
            pendingPage = page
    }

    /**
     * DialogScreenFragment's resume runs first; if inflation failed, Pager's resume and the
     * pending scroll are both skipped.
     */
    override fun onResume() {
        super<DialogScreenFragment>.onResume()

        if (inflationFailed) return

        super<Pager>.onResume()

        if (pendingPosition > -1 || pendingPage != null)
            // If both are pending, the position is applied and pendingPage is left for a later
            // resume.
            viewPager.whenLaidOut(this) { pager ->
                if (pendingPosition > -1) {
                    // false jumps straight to the page without a smooth scroll.
                    pager.setCurrentItem(pendingPosition, false)
                    pendingPosition = -1
                } else {
                    pendingPage?.let { selectPageOf(it) }
                    pendingPage = null
                }
            }
    }

    /**
     * Tabs are rebuilt only after setup is complete, because before then there is nothing to lay
     * out.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!inflationFailed && setupComplete)
            updateTabLayout()
    }

    /**
     * The root and the pager share one surface color and the tab elevation is zero, which matches
     * the flat tabs of setElevated.
     */
    override fun initContent(savedInstanceState: Bundle?) {
        restoreState(savedInstanceState, initialPage)
        val bgColor = getScreenSurfaceBackground()
        view?.setBackgroundColor(bgColor)
        viewPager.setBackgroundColor(bgColor)
        tabLayout?.elevation = 0f
    }

    /**
     * The Pager state goes into the same bundle after the superclass has written its own.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        saveState(outState)
    }

    /** The view with [id] in this dialog's layout, null when there is none; subclasses cache it. */
    open fun findCachedView(id: Int): android.view.View? = view?.findViewById(id)
}
