/*
 * Once the view is laid out, shows the long-press-and-drag hint anchored to it, top-down, only if
 * its preference key has not been visited.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.invitations.R
import app.tutorial.showShowcase
import app.tutorial.showcaseTarget

private class ShowcaseHintOnLaidOut(val order: PageOrder) : (View) -> Unit {
    override fun invoke(v: View) {
        order.run {
                showShowcase(
                    v.showcaseTarget(R.string.long_press_and_drag_a_design_to_change_the_page_order),
                    R.string.prefsShowcasePageOrder,
                    topDown = true,
                    onlyIfNotVisited = true
                )
            }
    }
}
