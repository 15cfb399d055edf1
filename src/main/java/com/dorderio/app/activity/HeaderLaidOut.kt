/*
 * Runs once the header image is laid out. It records the header's bottom edge in the shared
 * header-height reference, then offsets the scroll view and sizes the overview below it, except in
 * the Pro Plus flow.
 */
package com.dorderio.app.activity

import android.widget.ImageView
import android.widget.LinearLayout
import com.dorderio.invitations.R
import com.dorderio.core.util.applyTopOffset

class HeaderLaidOut(
    private val headerHeight: kotlin.jvm.internal.Ref.IntRef,
    private val activity: UpgradeActivity,
    private val  getReservedSpace: () -> Int
) : (ImageView) -> Unit {
    override fun invoke(ivHeader: ImageView) {
        headerHeight.element = ivHeader.top + ivHeader.height

        if (!activity.isProPlusFlow) {
            activity.scrollView?.let { scrollView ->
                scrollView.applyTopOffset(headerHeight.element)

                // Minimum height is the scroll view height minus the header and reserved space, so
                // the overview fills the visible area.
                activity.findViewById<LinearLayout>(R.id.llOverview).minimumHeight =
                    scrollView.height - headerHeight.element - getReservedSpace()
            }
        }
    }
}
