/*
 * When a bitmap arrives, loads the post's image into the activity's ivDesign at a size that
 * fitSize derives from the bitmap's dimensions and the screen area below the action bar. A
 * drawable of that size serves as placeholder and broken-image fallback. A null bitmap leaves the
 * view untouched.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.Point
import app.model.ScheduledPost
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.createBitmapDrawableWithDefaults
import com.dorderio.app.utilities.fitSize
import com.dorderio.core.activity.ToolbarActivity
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.noCacheIfInvalidated
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.withPlaceholderAndBrokenImage

internal class LoadPreviewBitmap(
    private val screenSize: Point,
    private val thisWith: ScheduledPost
) : (SchedulePostActivity, Bitmap?) -> Unit {
    override fun invoke(p1: SchedulePostActivity, p2: Bitmap?) {
        if (p2 != null) {
            val ivDesign = p1.ivDesign
            // For example, a 1080x1920 screen with a 168-pixel action bar gives a 1080x1752 bound
            // for the fit.
            val adjustedSize = fitSize(p2.let { Size(it.width, it.height) }, screenSize.let { Size(it.x, it.y - ToolbarActivity.actionBarHeight) })
            val url = thisWith.postImage

            loadPath(url).withPlaceholderAndBrokenImage(
                createBitmapDrawableWithDefaults(p1, adjustedSize)
            ).resizeTo(adjustedSize.width, adjustedSize.height).noCacheIfInvalidated(url).into(ivDesign)
        }
    }
}
