/*
 * Shows a placeholder sized from the post's dimensions at once, then after a delay loads the
 * scheduled image URL into the holder, resized and with rounded corners. Each delayed step first
 * checks that the fragment is alive and that the holder still shows the captured position. If
 * loading fails and pingOnFailure is set, the URL is pinged until generation seems done, and then
 * the image is reloaded.
 */
package com.dorderio.app.fragments

import com.dorderio.app.model.Size
import com.dorderio.app.utilities.createBitmapDrawableWithDefaults
import com.dorderio.app.utilities.getSizeForRecycler
import com.dorderio.app.utilities.pingForLinkThatIsGenerating
import com.dorderio.core.base.runAfterDelay
import com.dorderio.core.util.noCache
import com.dorderio.core.util.noCacheIfInvalidated
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.resizeToRecyclerItemDefault
import com.dorderio.core.util.withPlaceholderAndBrokenImage
import app.core.isAlive
import app.display.ResourceHelper
import app.callbacks2.RoundedBitmapTransformation
import app.model.ScheduledPost
import java.lang.ref.WeakReference

// Loads the post image after the given delay, as long as the holder still shows the same position
internal class LoadImageAfterDelay(val item: ScheduledPost, val schedule: Schedule, val holder: Schedule.ViewHolder, val delay: Long, val position: Int, val shouldIgnoreCache: Boolean, val pingOnFailure: Boolean) : () -> Unit {
    override fun invoke() {
        // Size is null when the post has no dimensions; then no placeholder is shown and default
        // recycler sizing applies.
        val size = item.dimensions?.let { schedule.getSizeForRecycler(Size(it.width, it.height), defaultAspectOverride = ResourceHelper.dpToPxInt(104)) }

        // Show a placeholder using the dimensions
        val placeholder = if (size != null)
            createBitmapDrawableWithDefaults(schedule.context, size)
        else
            null

        placeholder?.let {
            holder.image.setImageDrawable(placeholder)
        }

        // The holder can be rebound during the delay; the position check keeps a stale image out
        // of a reused row.
        runAfterDelay(delay) {
            if (holder.itemPosition == position && (holder.recycler?.fragment?.isAlive() == true)) {
                // Ignoring cache bypasses it outright; otherwise caching is skipped only if this
                // URL was invalidated. A size with both sides positive resizes exactly and adds
                // the placeholder, passing !pingOnFailure as the flag; anything else uses default
                // recycler sizing.
                holder.loadImageUrl(item.scheduledImageUrl, holder.image, caller = holder, modification = {
                    if (shouldIgnoreCache)
                        it.noCache()
                    else
                        it.noCacheIfInvalidated(item.scheduledImageUrl)
                    if (size != null && size.width > 0 && size.height > 0)
                        it.resizeTo(size.width, size.height).withPlaceholderAndBrokenImage(placeholder, !pingOnFailure)
                    else
                        it.resizeToRecyclerItemDefault(this, defaultAspectOverride = ResourceHelper.dpToPxInt(104))

                    it.transform(RoundedBitmapTransformation(ResourceHelper.dpToPxInt(6)))
                }) { _, succeeded ->
                    if (!succeeded && pingOnFailure && holder.recycler?.fragment?.isAlive() == true && holder.itemPosition == position) {
                        // Held weakly so the pending ping does not keep the failed drawable alive;
                        // it may be cleared by restore time.
                        val brokenImage = WeakReference(holder.image.drawable)
                        // While pinging, the placeholder stands in; a null placeholder clears the
                        // view.
                        holder.image.setImageDrawable(placeholder)

                        // keepPinging gets the same alive-and-same-position check. On failure, the
                        // broken image is restored only if the holder still shows this position.
                        pingForLinkThatIsGenerating(item.scheduledImageUrl, holder, keepPinging = { _, _ ->
                            holder.recycler?.fragment?.isAlive() == true && holder.itemPosition == position
                        }) { _, succeeded ->
                            if (succeeded && holder.itemPosition == position) {
                                // Reattempt as it seems the server is done generating the image
                                holder.loadImage(position, item, loadResizeBelowTag = false)
                            } else if (holder.itemPosition == position) {
                                // Resume showing a broken image instead
                                brokenImage.get()?.let {
                                    // Nothing is set if the drawable was already collected.
                                    holder.image.setImageDrawable(it)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
