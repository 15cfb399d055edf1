/*
 * Shows a swipeable pager of other apps, with the page set chosen from the cached template list in
 * Cache.templates. loadPages picks one of four layouts: an error and exit, a single generic page,
 * one page per listed app, or a fetch that reloads the pager once the list arrives.
 * setPageFragment then hands each page the JSON of the app at its index in items. Page swipes are
 * logged to Analytics.
 */
package com.dorderio.app.activity

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.Screen
import app.callbacks2.Analytics
import app.core.arg
import app.display.ScreenProvider
import app.display.dp
import app.display.setOnApplyWindowInsets
import app.model.AppInfo
import com.dorderio.app.model.Cache
import com.dorderio.app.utilities.fetchAds
import com.dorderio.app.utilities.hasMicroApp
import com.dorderio.app.utilities.isDorderioFlavor
import com.dorderio.app.utilities.isWattApp
import com.dorderio.app.utilities.showRequestError
import com.dorderio.app.widget.applyPageMargin
import com.dorderio.core.activity.TourActivity
import com.dorderio.core.fragment.ScreenFragment
import com.dorderio.core.util.toJsonString
import com.dorderio.invitations.R
import kotlinx.android.synthetic.main.activity_more_apps.*

class MoreAppsActivity : TourActivity() {
    // Apps backing the per-app pages, indexed the same way as the pager; stays empty in the
    // single-page layout, so no page gets an item.
    var items = listOf<AppInfo>()

    override fun loadPages() {
        val templates = Cache.templates

        when {
            // An empty (not null) list in this flavor without the micro app means nothing can be
            // shown, so the screen closes after the error.
            isDorderioFlavor() && !hasMicroApp() && templates != null && templates.isEmpty() -> {
                showRequestError()
                finish()
            }
            // An empty list reaches here only when the first branch did not match; Watt builds
            // take this branch even while the list is still null.
            isWattApp() || templates != null && templates.isEmpty() -> {
                indicator?.visibility = View.GONE
                (vp.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = if (isLandscape && !isTablet) 0 else 16.dp
                applyPageMargin(vp, 8.dp)
                addPage(Screen.TOUR_MORE_APPS)
            }
            // Only a non-null, non-empty list reaches this branch; a null list falls through to
            // the fetch below.
            templates != null && templates.isNotEmpty() -> {
                if (isLandscape && !isTablet)
                    (vp.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 16.dp

                applyPageMargin(vp, 24.dp)

                // Entries without a package name get no page, so three templates with one missing
                // a package name give two pages, at indexes 0 and 1 of items.
                items = templates.filter { it.packageName != null }

                items.forEach {
                    addPage(Screen.TOUR_MORE_APPS)
                }
            }
            else -> {
                // The app list is not cached yet, fetch it before filling the pager
                setProgressVisibility(View.VISIBLE)

                fetchAds {
                    setProgressVisibility(View.GONE)

                    if (it != null)
                        // On a successful fetch the pager is rebuilt, and loadPages runs again,
                        // presumably now taking one of the cached-list branches.
                        reloadPages(true)
                    else
                        showRequestError()
                }
            }
        }
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        super.onCreateView(savedInstanceState)

        // Offset the pager by the top system window inset
        vp.setOnApplyWindowInsets {
            (layoutParams as ViewGroup.MarginLayoutParams).topMargin = it.systemWindowInsetTop
            requestLayout()
        }
    }

    override fun onPageSelected(position: Int) {
        // Skips logging when the reported page is already the current one; the log shows a 1-based
        // page number, so position 0 is "1".
        if (position != currentPage)
            Analytics.logEvent("Swiped more apps", mapOf("page" to "${position + 1}"))

        super.onPageSelected(position)
    }

    override fun setPageFragment(source: Int, page: ScreenProvider, pageFragment: ScreenFragment) {
        // Positions past the end of items, such as the single generic page, get no "item"
        // argument.
        items.getOrNull(source)?.let { pageFragment.arg("item" to it.toJsonString()) }
    }

    override val layoutId get() = R.layout.activity_more_apps
}
