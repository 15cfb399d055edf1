/*
 * Applies system window insets to the upgrade screen. Side insets become padding or margins, and
 * the bottom inset is stored in a shared reference and added to bottom padding. Each call looks up
 * the activity's views by ID. Baseline paddings of tagged children are cached in the activity's
 * videoBounds map so every pass starts from the same values.
 */
package com.dorderio.app.activity

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.children
import androidx.core.util.set
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.invitations.R
import kotlin.math.max
import app.display.getString
import app.display.getThemeColor
import app.display.getViewColor
import com.dorderio.core.util.setBottomSpace
import com.dorderio.core.util.withAlpha

class ApplyWindowInsets(
    private val navigationBarHeight: kotlin.jvm.internal.Ref.IntRef,
    private val  getReservedSpace: () -> Int,
    private val activity: UpgradeActivity,
    private val originalUpgradePaddingBottom: Int,
    private val headerHeight: kotlin.jvm.internal.Ref.IntRef,
    private val ivHeader: ImageView?,
    private val originalPaddingLeft: Int,
    private val originalPaddingRight: Int,
    private val originalPaddingBottom: Int
) : (View, WindowInsetsCompat) -> Unit {
    /**
     * Meant as an inset listener, and may run many times, so every value is computed from stored
     * originals rather than current padding.
     */
    override fun invoke(parent: View, insets: WindowInsetsCompat) {
        val leftPadding = insets.systemWindowInsetLeft
        val rightPadding = insets.systemWindowInsetRight
        // Written before getReservedSpace() runs, so a getter reading this same reference (as
        // ReservedSpaceGetter does) uses the new inset.
        navigationBarHeight.element = insets.systemWindowInsetBottom
        val reservedSpace = getReservedSpace()

        if (activity.hasUpgradeBar()) {
            val llUpgrade = activity.findViewById<View>(R.id.llUpgrade)
            // The bar keeps its original bottom padding and adds the navigation bar height, e.g.
            // 16 + 48 = 64.
            llUpgrade?.setPadding(leftPadding, llUpgrade.paddingTop, rightPadding, navigationBarHeight.element + originalUpgradePaddingBottom)

            if (!isPdfFlavor()) {
                llUpgrade?.setBackgroundColor(activity.getThemeColor(android.R.attr.colorBackground, parent.getViewColor(R.color.backgroundLight)).withAlpha(230))
                activity.findViewById<LinearLayout>(R.id.llContent).setBottomSpace(reservedSpace)
            }
        }

        // Original paddings and margins are kept per view so that repeated insets don't add up
        activity.findViewById<LinearLayout>(R.id.llContent).children.forEach {
            if (it.tag == getString(R.string.add_navigation_bar_padding)) {
                // The cache key is the child's hashCode. With a left inset of 48 and a cached left
                // of 16, the left padding is 64 on every pass.
                val backupRect = activity.videoBounds[it.hashCode()] ?: Rect(it.paddingLeft, it.paddingTop, it.paddingRight, it.paddingBottom).also { rect -> activity.videoBounds[it.hashCode()] = rect }
                it.setPadding(leftPadding + backupRect.left, backupRect.top, rightPadding + backupRect.right, backupRect.bottom)
            } else if (it.tag == getString(R.string.add_navigation_bar_margin)) {
                (it.layoutParams as? ViewGroup.MarginLayoutParams)?.let { layoutParams ->
                    val backupRect = activity.videoBounds[it.hashCode()] ?: Rect(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin).also { rect -> activity.videoBounds[it.hashCode()] = rect }
                    layoutParams.setMargins(leftPadding + backupRect.left, backupRect.top, rightPadding + backupRect.right, backupRect.bottom)
                }
            }
        }

        activity.findViewById<RelativeLayout>(R.id.rlSeePricing)?.setPadding(leftPadding, 0, rightPadding, navigationBarHeight.element)

        if (!isPdfFlavor()) {
            activity.findViewById<ConstraintLayout>(R.id.clUpgradeOptions)?.setPadding(leftPadding, 0, rightPadding, navigationBarHeight.element)

            // Zero means the header has not been measured yet. HeaderLaidOut may already have
            // filled in the shared value.
            if (headerHeight.element == 0)
                ivHeader?.let { headerHeight.element = it.top + it.height }

            (activity.scrollView ?: activity.findViewById<View>(android.R.id.content)).let {
                // Stretches the parent to fill what is left below the header, e.g. 2000 - 400 -
                // 200 = 1400 px.
                parent.minimumHeight = it.height - headerHeight.element - reservedSpace
            }
        }

        // In the PDF flavor the bottom padding is at least the reserved space. Otherwise the
        // original bottom padding is kept.
        parent.setPadding(
            originalPaddingLeft + leftPadding,
            parent.paddingTop,
            originalPaddingRight + rightPadding,
            max(originalPaddingBottom, if (isPdfFlavor()) reservedSpace else 0)
        )
    }
}
