/*
 * Computes the bottom space kept clear of content: the navigation bar height plus a height that
 * depends on the activity's flow and flavor.
 */
package com.dorderio.app.activity

import android.view.View
import com.dorderio.app.utilities.isPdfFlavor
import com.dorderio.app.utilities.isSignUpOrSignIn
import com.dorderio.invitations.R
import kotlin.math.max
import app.display.dpToPxInt
import app.display.getDimenPixelSize

class ReservedSpaceGetter(
    private val navigationBarHeight: kotlin.jvm.internal.Ref.IntRef,
    private val activity: UpgradeActivity
) : () -> Int {
    /**
     * The if-expression is the whole right operand, so the navigation bar height is added in every
     * branch. For example, 48 + max(150, 180) = 228.
     */
    override fun invoke() = navigationBarHeight.element + if (activity.isProPlusFlow)
        max(
            activity.findViewById<View>(R.id.llUpgrade)?.height ?: 0,
            getDimenPixelSize(R.dimen.upgrade_offer_continue_height)
        )
    else if (activity.isSignUpOrSignIn)
        max(
            activity.findViewById<View>(R.id.llUpgrade)?.height ?: 0,
            getDimenPixelSize(R.dimen.upgrade_continue_height)
        )
    else if (isPdfFlavor())
        /**
         * In the PDF flavor the result is the navigation bar height alone.
         */
        0
    else
        dpToPxInt(64)
}
