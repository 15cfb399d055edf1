/*
 * Runs after a delay and shows the long-press-to-reorder showcase once. It shows only while the
 * tutorial is still pending, the holder still shows the same item, that row is on screen and the
 * fragment is active.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.invitations.R
import app.tutorial.createShowcaseTarget
import app.core.isActive
import app.tutorial.showShowcase
import kotlin.math.max

internal class BindShowcaseDelayed(
    private val parts: VideoParts,
    private val position: Int,
    private val holder: VideoParts.VideoOrImageViewHolder
) : () -> Unit {
    override fun invoke() {
        if (parts.pendingShowcase && position == holder.boundPosition) {
            // Takes the larger of the two first positions. With fully visible 3 and partly visible
            // 2 the result is 3; with -1 and 2 it is 2.
            val toShowFirst = max(parts.findFirstCompletelyVisiblePosition(), parts.findFirstVisiblePosition())
            // With last fully visible 7 and last partly visible 8 the result is 8, so a partly
            // shown last row still counts.
            val toShowLast = max(parts.findLastCompletelyVisiblePosition(), parts.findLastVisiblePosition())
            // Converts the item position to adapter space so it compares with the layout positions
            // above.
            val myPosition = parts.toAdapterPosition(position)

            if (myPosition in toShowFirst..toShowLast && parts.isActive()) {
                // The flag is cleared before showing, so later binds or delayed actions do not
                // show the showcase again.
                parts.pendingShowcase = false

                parts.showShowcase(
                    parts.recyclerView.createShowcaseTarget(R.string.long_press_and_drag_a_segment_to_change_the_order),
                    R.string.prefsShowcaseVideoOrder,
                    overlay = true,
                    dismissible = true
                )
            }
        }
    }
}
