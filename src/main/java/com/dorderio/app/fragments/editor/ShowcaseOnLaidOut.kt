/*
 * Once a view is laid out, shows the long-press-to-reorder showcase anchored on it.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.invitations.R
import app.tutorial.createShowcaseTarget
import app.tutorial.showShowcase

private class ShowcaseOnLaidOut(
    private val parts: VideoParts
) : (View) -> Unit {
    override fun invoke(it: View) {
        // Unlike BindShowcaseDelayed, nothing about visibility or the pending flag is checked
        // here.
        parts.showShowcase(
            it.createShowcaseTarget(R.string.long_press_and_drag_a_segment_to_change_the_order),
            R.string.prefsShowcaseVideoOrder,
            overlay = true,
            dismissible = true
        )
    }
}
