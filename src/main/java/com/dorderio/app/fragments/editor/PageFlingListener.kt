package com.dorderio.app.fragments.editor

import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.RelativeLayout
import com.dorderio.invitations.R

private class PageFlingListener(val isRtl: Boolean, val order: PageOrder) : GestureDetector.SimpleOnGestureListener() {
    /** Moves to the next or previous page depending on the fling direction, wrapping around at either end.
     * @return True if [velocityX] is not 0 */
    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {
        // In RTL a positive velocity advances, in LTR a negative one. Zero velocity moves nowhere.
        if (if (isRtl) velocityX > 0 else velocityX < 0) {
            val position = order.currentPage
            val project = order.project
            // Past the span index of the last page, selection wraps back to 0.
            order.selectCurrentPage(if (position < order.getSpanIndexOf(project.pages.lastIndex)) position + 1 else 0)
        } else if (if (isRtl) velocityX < 0 else velocityX > 0) {
            val position = order.currentPage
            order.selectCurrentPage(if (position > 0) position - 1 else order.getSpanIndexOf(order.project.pages.lastIndex))
        }

        if (velocityX != 0f)
            // Clears the pressed state that touch-down left on the current-page row.
            order.findViewByIdCached(R.id.rlCurrentPage)?.isPressed = false

        return velocityX != 0f
    }
}
