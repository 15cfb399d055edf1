/*
 * A background job that samples the color of a bitmap. On the UI thread it either tints the
 * ImageView via applyTintIfTagMatches, or shows a checkerboard background when every sample is
 * transparent. The tag captured at creation is compared with the view's current tag so that a
 * recycled view is left alone.
 */
package com.dorderio.core.util

import android.graphics.Bitmap
import android.widget.ImageView
import com.dorderio.invitations.R
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.lang.ref.WeakReference

class ContrastColorTask(
    private val viewRef: WeakReference<ImageView>,
    private val isBackgroundLight: Boolean,
    private val backgroundColor: Int,
    private val tag: Any?
) : (AnkoAsyncContext<Bitmap>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<Bitmap>) {
        // Stops quietly if the bitmap has already been collected.
        val attachedBitmap = it.weakRef.get() ?: return

        // Scaling down to 9x9 blends the image into 81 samples; (4, 4) is the center of that grid.
        Bitmap.createScaledBitmap(attachedBitmap, 9, 9, true).run {
            // Try the center pixel first
            var detectedColor: Int? = getPixel(4, 4)
            // A pixel value of 0 is fully transparent, so it counts as no color.
            if (detectedColor == 0) {
                // Fall back to the first non-transparent pixel
                synchronized(colorCache) {
                    // The lock keeps tasks that run at the same time from overwriting colorCache
                    // between filling it and searching it; a stride of 9 stores the pixels row by
                    // row.
                    getPixels(colorCache, 0, 9, 0, 0, 9, 9)

                    detectedColor = colorCache.find { it != 0 }
                }
            }

            it.uiThread {
                if (detectedColor != null)
                    applyTintIfTagMatches(detectedColor!!, isBackgroundLight, backgroundColor, tag, viewRef)
                else {
                    viewRef.get()?.run {
                        if (this@ContrastColorTask.tag == this.tag) // Skip if the view is recycled
                            setBackgroundResource(R.drawable.checkerboard)
                    }
                }
            }
        }
    }
}
