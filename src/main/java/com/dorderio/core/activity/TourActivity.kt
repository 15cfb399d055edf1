/*
 * A base activity for a paged tour. It finds the footer, the page indicator and the previous, next
 * and skip buttons in R.layout.activity_tour, wires their clicks, and then hands off to
 * PagerActivity's onCreateView. Each page change goes through onPageSelected, which sizes the
 * indicator to the page count, updates the buttons and finishes once the index passes the last
 * page. Back steps to the previous page first. Window insets are added to margins or padding
 * captured at creation, so repeated inset passes don't pile up.
 */
package com.dorderio.core.activity

import android.graphics.Point
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dorderio.app.LandingActivity
import com.dorderio.app.activity.MoreAppsActivity
import com.dorderio.core.util.inflateLayout
import com.dorderio.invitations.R
import app.display.setOnApplyWindowInsets
import app.display.systemWindowInsetEnd
import app.display.systemWindowInsetStart

abstract class TourActivity : PagerActivity() {
    companion object {
        const val FIRST_PAGE = 0

        /** The back button of the footer: [TourActivity.goBackOnePage]. */
        @JvmStatic
        fun handleBackClick(activity: TourActivity, view: View?) = activity.goBackOnePage()
    }

    /** Steps back a page, and leaves only when that fails or canFinishOnBack() allows it. */
    fun goBackOnePage() {
        // The activity is left when no page was stepped back, or even after stepping back when
        // canFinishOnBack() is true.
        if (!goToPreviousPage() || canFinishOnBack())
            super.onBackPressed()
    }

    var footer: View? = null

    var indicator: ViewGroup? = null

    var skip: View? = null

    var previous: View? = null
    var next: View? = null

    /**
     * Decides whether onCreateView also adds window insets to the previous, next and skip buttons.
     */
    open fun isLandingScreen() = this is LandingActivity || isLandingScreen2()

    /** Whether a subclass gets the landing screen's window insets without being the landing activity. */
    open fun isLandingScreen2() = false

    /** Whether the tour pages are meant to be swiped through; without it the footer (indicator, back, next) is hidden. */
    open fun isScrollable(): Boolean = true

    /** Called before starting a screen for a result, so the coming onStop is not taken for leaving the tour. */
    open fun ignoreNextStop() {}

    /** Called when the tour finishes to return a result instead of going on to the next screen. */
    open fun skipRedirectOnFinish() {}

    /**
     * Backs isSkipHidden(), which onPageSelected checks so a page change doesn't show a skip
     * button that was hidden.
     */
    private var skipHidden = false

    /** Hides (or shows) the skip button. */
    open fun setSkipHidden(value: Boolean) {
        skipHidden = value
        skip?.visibility = if (value) View.GONE else View.VISIBLE
    }

    /** The next page, or the first one again after the last (for tours that page by themselves). */
    fun showNextPage() {
        if (!goToNextPage())
            goToPage(FIRST_PAGE)
    }

    /** To call before super.onCreate: the page saved in [savedInstanceState] becomes the initial one. */
    fun onCreateState(savedInstanceState: Bundle?) {
        // The -1 default marks a missing key and takeIf drops it, so restoreTabSelection only gets
        // a real index. A bundle without "selected_page" restores nothing.
        savedInstanceState?.getInt("selected_page", -1)?.takeIf { it >= 0 }?.let { restoreTabSelection(it) }
    }

    /** Whether another activity of the app is below this one to return to. */
    fun hasParentActivity(): Boolean = !isTaskRoot

    /**
     * When true, back leaves even after stepping back a page, and next on the last page loops to
     * the first page instead of finishing.
     */
    open fun canFinishOnBack(): Boolean = false

    open fun shouldApplyInsetsToFooter(): Boolean = true

    open fun onTourFinished() = Unit

    override val layoutId: Int
        get() = R.layout.activity_tour

    open fun isSkipHidden(): Boolean = skipHidden

    /**
     * Bound to the next button, so it moves forward. On the last page, when goToNextPage() fails,
     * it either loops to the first page (canFinishOnBack) or finishes the tour. It always reports
     * the event as handled.
     */
    open fun handleBack(): Boolean {
        if (!goToNextPage())
            if (canFinishOnBack())
                goToPage(FIRST_PAGE)
            else {
                onTourFinished()
                finish()
            }

        return true
    }

    override fun onCreateView(savedInstanceState: Bundle?) {
        footer = findViewById(R.id.llTourFooter)
        if (!isScrollable())
            footer?.visibility = View.GONE

        indicator = findViewById(R.id.llIndicator)

        previous = findViewById(R.id.bPrevious)
        next = findViewById(R.id.bNext)
        skip = findViewById(R.id.bSkip)

        // Same rule as goBackOnePage. super here calls the superclass implementation directly, not
        // this class's onBackPressed override, so the MoreAppsActivity check there does not apply.
        previous?.setOnClickListener {
            if (!goToPreviousPage() || canFinishOnBack())
                super.onBackPressed()
        }

        next?.setOnClickListener { handleBack() }

        skip?.setOnClickListener {
            onTourFinished()
            finish()
        }

        footer?.apply {
            // The padding is read once, before any insets, so each pass adds insets to the
            // original values. With a bottom padding of 16 and an inset of 48, every pass gives
            // 64, not 112 on the second one.
            val initialBottomPadding = paddingBottom
            val initialLeftPadding = paddingLeft
            val initialRightPadding = paddingRight
            setOnApplyWindowInsets { windowInsets ->
                val footerLayout = if (shouldApplyInsetsToFooter()) layoutParams as? ViewGroup.MarginLayoutParams else null

                // Use margins where possible, otherwise fall back to padding
                footerLayout?.apply {
                    // Margins are set to the insets themselves, replacing any margins from the
                    // layout. Padding is used when shouldApplyInsetsToFooter() is false or the
                    // params have no margins.
                    bottomMargin = windowInsets.systemWindowInsetBottom
                    leftMargin = windowInsets.systemWindowInsetLeft
                    rightMargin = windowInsets.systemWindowInsetRight
                    this@setOnApplyWindowInsets.requestLayout()
                } ?: run {
                    setPadding(
                        windowInsets.systemWindowInsetLeft + initialLeftPadding,
                        paddingTop,
                        windowInsets.systemWindowInsetRight + initialRightPadding,
                        windowInsets.systemWindowInsetBottom + initialBottomPadding
                    )
                }
            }
        }

        if (isLandingScreen()) {
            previous?.apply {
                val button = layoutParams as? ViewGroup.MarginLayoutParams
                // The starting margins are captured outside the listener so reapplied insets add
                // to them only once.
                val initialLeftMarginPrevious = button?.leftMargin ?: 0
                val initialRightMarginPrevious = button?.rightMargin ?: 0
                setOnApplyWindowInsets { windowInsets ->
                    val backLayout = layoutParams as? ViewGroup.MarginLayoutParams

                    backLayout?.apply {
                        // previous takes horizontal insets only when there is a start-side inset,
                        // and next only when there is an end-side one. Either way both left and
                        // right insets are added. With a 40px left cutout in a left-to-right
                        // layout, the start inset is 40, so previous gains 40 on the left, while
                        // the end inset is 0 and next is unchanged.
                        val applyInsets = windowInsets.systemWindowInsetStart > 0
                        leftMargin = initialLeftMarginPrevious + if (applyInsets) windowInsets.systemWindowInsetLeft else 0
                        rightMargin = initialRightMarginPrevious + if (applyInsets) windowInsets.systemWindowInsetRight else 0
                        this@setOnApplyWindowInsets.requestLayout()
                    }
                }
            }
            next?.apply {
                val button = layoutParams as? ViewGroup.MarginLayoutParams
                val initialLeftMarginNext = button?.leftMargin ?: 0
                val initialRightMarginNext = button?.rightMargin ?: 0
                setOnApplyWindowInsets { windowInsets ->
                    val nextLayout = layoutParams as? ViewGroup.MarginLayoutParams

                    nextLayout?.apply {
                        val applyInsets = windowInsets.systemWindowInsetEnd > 0
                        leftMargin = initialLeftMarginNext + if (applyInsets) windowInsets.systemWindowInsetLeft else 0
                        rightMargin = initialRightMarginNext + if (applyInsets) windowInsets.systemWindowInsetRight else 0
                        this@setOnApplyWindowInsets.requestLayout()
                    }
                }
            }

            skip?.apply {
                val button = layoutParams as? ViewGroup.MarginLayoutParams
                val initialTopMarginSkip = button?.topMargin ?: 0
                val initialLeftMarginSkip = button?.leftMargin ?: 0
                val initialRightMarginSkip = button?.rightMargin ?: 0
                setOnApplyWindowInsets { windowInsets ->
                    val skipLayout = layoutParams as? ViewGroup.MarginLayoutParams

                    skipLayout?.apply {
                        // Unlike the other buttons, skip always takes the top, left and right
                        // insets on top of its starting margins.
                        topMargin = windowInsets.systemWindowInsetTop + initialTopMarginSkip
                        leftMargin = windowInsets.systemWindowInsetLeft + initialLeftMarginSkip
                        rightMargin = windowInsets.systemWindowInsetRight + initialRightMarginSkip
                        this@setOnApplyWindowInsets.requestLayout()
                    }
                }
            }
        }

        super.onCreateView(savedInstanceState)
    }

    override fun onPageSelected(index: Int) {
        super.onPageSelected(index)

        val pageCount = count
        val lastPage = pageCount - 1
        val indicator = indicator

        indicator?.apply {
            // Remove from the end
            while (childCount > pageCount)
                removeViewAt(lastPage)

            // Add to the end as necessary
            while (childCount < pageCount)
                // Each call must add one child to the indicator, or this loop doesn't end.
                inflateLayout(R.layout.item_indicator_tour, true)
        }

        // lastPage > -1 in the branch below means there is at least one page, so an index past the
        // end finishes the tour.
        if (index <= lastPage) {
            val onLastPage = index == lastPage
            previous?.visibility = if (index == FIRST_PAGE) View.INVISIBLE else View.VISIBLE
            val n = next
            // A text-bearing next button reads "done" on the last page. Any other view is hidden
            // there instead.
            if (n is TextView)
                n.setText(if (onLastPage) R.string.done else R.string.next)
            else
                n?.visibility = if (onLastPage) View.INVISIBLE else View.VISIBLE
            if (!isSkipHidden())
                skip?.visibility = if (onLastPage) View.INVISIBLE else View.VISIBLE

            indicator?.apply {
                for (i in 0 until childCount) {
                    val indicatorItem = getChildAt(i)
                    // Only the dot at the current index is selected. The others are cleared.
                    indicatorItem.isSelected = i == index
                }
            }
        } else if (lastPage > -1) {
            // Moved past the last page
            onTourFinished()
            finish()
        }
    }

    override fun onBackPressed() {
        // MoreAppsActivity leaves directly instead of stepping back through the pages.
        if (this is MoreAppsActivity)
            super.onBackPressed()
        else if (!goToPreviousPage() || canFinishOnBack())
            super.onBackPressed()
    }
}
