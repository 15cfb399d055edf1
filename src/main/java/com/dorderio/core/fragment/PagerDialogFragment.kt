package com.dorderio.core.fragment

import android.app.Dialog
import android.content.res.Configuration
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
import app.display.getFragmentAccentColor
import app.display.getFragmentColor
import app.display.getScreenSurfaceBackground
import kotlinx.android.synthetic.main.fragment_wrap_content_pager.*
import com.dorderio.invitations.R

/**
 * A Pager hosted in a dialog whose height wraps its content. Scroll requests made before the
 * fragment is ready are replayed in onResume.
 */
abstract class PagerDialogFragment : DialogScreenFragment(), Pager {
    final override val pageNames: MutableList<String> = mutableListOf()

    override var currentPage = 0

    final override var pageLimit = 0

    final override var reloadPending = false

    final override var keepAlive: Boolean = false

    final override var reloadOnResume: Boolean = false

    override fun getUnselectedTabColor(): Int = getFragmentColor(R.attr.iconInactive)

    final override val pages = mutableListOf<ScreenProvider>()

    override fun getSelectedTabColor(): Int = getFragmentAccentColor()

    override val tabLayout: TabLayout?
        get() = tl

    final override val tabTitles: MutableList<String> = mutableListOf()

    final override val pageIcons: MutableList<Int> = mutableListOf()

    var pendingPage: ScreenProvider? = null

    final override val pageIds: MutableList<Int> = mutableListOf()

    final override val fragments = SparseArray<ScreenFragment>()

    var pendingPosition: Int = -1

    override val viewPager: ViewPager
        get() = vp

    /**
     * A dialog pager has no toolbar activity of its own.
     */
    final override val parentActivity: ToolbarActivity? get() = null

    override val isScrollableTabs: Boolean
        get() = false

    override val layoutId: Int
        get() = R.layout.fragment_wrap_content_pager

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit

    override fun onPageScrollStateChanged(state: Int) = Unit

    final override fun setUpdating(value: Boolean) = Unit

    override val count: Int
        get() = pages.size

    /**
     * Pager's default implementation is picked explicitly over the one inherited from the
     * superclass.
     */
    final override fun indexOfPage(page: ScreenProvider) = super<Pager>.indexOfPage(page)

    override fun onShowDialog(dialog: Dialog) {
        // Full width, with height following the content.
        dialog.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Before the fragment is ready, only the latest requested position is kept.
     */
    override fun scrollToPosition(position: Int) {
        if (isReady) {
            super.scrollToPosition(position)
        } else
            pendingPosition = position
    }

    final override fun scrollToPage(page: ScreenProvider) {
        if (isReady) {
            super.scrollToPage(page)
        } else
            pendingPage = page
    }

    final override fun getHostFragment(): Fragment? = this

    /**
     * Throws if read before the ViewPager has an adapter.
     */
    override val adapter2: PagerAdapter
        get() = viewPager.adapter!!

    override fun createAdapter(): PagerAdapter = ScreenPagerAdapter(this)

    override fun refresh() = super<Pager>.refresh()

    override fun onResume() {
        super.onResume()

        // View work is skipped when inflation failed, because the pager views do not exist.
        if (!inflationFailed)
            onLayoutChanged()

        if (!inflationFailed && (pendingPosition > -1 || pendingPage != null))
            vp.whenLaidOut(this) { pager ->
                if (pendingPosition > -1) {
                    pager.setCurrentItem(pendingPosition, false)
                    pendingPosition = -1
                } else {
                    scrollToPage(pendingPage!!)
                    pendingPage = null
                }
            }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onPagerConfigurationChanged()
    }

    override fun onPageSelected(position: Int) = super.onPageSelected(position)

    final override val pagerType = DialogScreenFragment.Type.NATIVE

    override fun onPagerFragmentAdded(position: Int, page: ScreenProvider, fragment: ScreenFragment?) =
        super.onPagerFragmentAdded(position, page, fragment)

    final override fun restoreState(savedInstanceState: Bundle?, page: Int) {
        // The page argument is ignored. Loading runs up to the "first_page" argument, or -1 when
        // it is absent.
        val loadUntil = arguments?.getInt("first_page", -1) ?: -1
        super.restoreState(savedInstanceState, loadUntil)
    }

    override val offscreenPageLimit: Int
        get() = 1

    override fun initContent(savedInstanceState: Bundle?) {
        restoreState(savedInstanceState)
        // The root and the pager share one surface colour, so no seam shows between them.
        val bgColor = getScreenSurfaceBackground()
        view?.setBackgroundColor(bgColor)
        viewPager.setBackgroundColor(bgColor)
        // Zero elevation removes the shadow between the tabs and the pages.
        tabLayout?.elevation = 0f
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Pager state is saved after the fragment's own state.
        onSaveState(outState)
    }
}
