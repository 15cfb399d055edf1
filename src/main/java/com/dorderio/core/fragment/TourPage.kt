/*
 * Builds a tour page's layout name from its title and position, resolves it to a layout resource,
 * and fits the page's root view to the system window insets. onCreateView installs an insets
 * listener that uses margins when the root has margin params and padding otherwise.
 */
package com.dorderio.core.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.activity.main.IntroTour
import com.dorderio.core.util.toLowerCaseUs
import app.core.logError
import app.display.resourceId
import app.display.setOnApplyWindowInsets
import app.onboarding.AppReviewTourPage
import com.dorderio.invitations.R
import app.ui.UpgradeTourPage
import com.dorderio.core.util.setPaddingTop

/**
 * Displays a layout resource named "fragment_tour_" (or "fragment_tour_fallback_") followed by the lower case
 * [title] with words separated by underscores and the one-based position of the page.
 */
abstract class TourPage : ScreenFragment() {

    override val layoutResId: Int get() = getLayoutResId(isFallback)

    override val fallbackLayoutId: Int get() {
        val layoutResId = getLayoutResId(true)
        return if (layoutResId != 0) layoutResId else R.layout.fragment_fallback
    }

    open val rootView: View
        get() = requireView()

    fun getLayoutResId(isFallback: Boolean): Int {
        // For example, the title "Plan Ahead" at position 0 gives "fragment_tour_plan_ahead_1", or
        // "fragment_tour_fallback_plan_ahead_1" in fallback mode.
        val id = (if (isFallback) "fragment_tour_fallback_" else "fragment_tour_") + title.toLowerCaseUs().replace(' ', '_') + "_" + (position + 1)
        val res = id.resourceId("layout")

        // Only a missing normal layout is logged; for a missing fallback layout, fallbackLayoutId
        // substitutes the generic fallback layout.
        if (!isFallback && res == 0)
            logError(Exception("Invalid tour page layout: $id"))

        return res
    }

    open val isFallback: Boolean
        get() = false

    override fun onCreateView(savedInstanceState: Bundle?) {
        with(rootView) {
            // The paddings are read once, before any insets arrive, so each inset pass adds to the
            // original values rather than to earlier insets.
            val initialTopPadding = paddingTop
            val initialBottomPadding = paddingBottom
            val initialLeftPadding = paddingLeft
            val initialRightPadding = paddingRight
            setOnApplyWindowInsets { windowInsets ->
                if (this@TourPage is IntroTour) {
                    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.topMargin = windowInsets.systemWindowInsetTop
                    } ?: this@TourPage.rootView.setPaddingTop(initialTopPadding + windowInsets.systemWindowInsetTop)
                }

                (if (this@TourPage is UpgradeTourPage) null else layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    // Upgrade tour pages never get here, because they always take the padding
                    // path; app review pages take no bottom inset, in either form.
                    if (this@TourPage !is AppReviewTourPage)
                        it.bottomMargin = windowInsets.systemWindowInsetBottom

                    it.leftMargin = windowInsets.systemWindowInsetLeft
                    it.rightMargin = windowInsets.systemWindowInsetRight

                    // The padding path below keeps the current top padding, so a top padding set
                    // by the intro branch is not overwritten.
                    requestLayout()
                } ?: setPadding(
                    initialLeftPadding + windowInsets.systemWindowInsetLeft,
                    paddingTop,
                    initialRightPadding + windowInsets.systemWindowInsetRight,
                    initialBottomPadding + if (this@TourPage is AppReviewTourPage) 0 else windowInsets.systemWindowInsetBottom
                )
            }
        }
    }

}
