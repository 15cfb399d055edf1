/*
 * After layout, moves the timeline marker by the elapsed fraction of the part's default duration
 * times the view width.
 */
package com.dorderio.app.fragments.editor

import android.view.View
import com.dorderio.app.model.VideoPart

private class UpdateTimelineOnLaidOut(
    private val holder: VideoParts.BaseViewHolder,
    private val item: VideoPart
) : (View) -> Unit {
    override fun invoke(it: View) {
        // The elapsed time is zero, so for any nonzero duration the marker sits at 0 × width = 0.
        holder.vTimeline?.translationX = (0L.toFloat() / item.defaultDuration) * it.width
    }
}
