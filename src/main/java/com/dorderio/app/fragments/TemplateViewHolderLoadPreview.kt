/*
 * Loads a template's preview image into a list holder, trying the local cache, then the network,
 * then a regenerated URL for known hosts, and afterwards records the item's size and may start
 * preloading later thumbnails. Each failed step tries the next one only while the holder is still
 * bound to the same position, so a recycled holder never gets a stale image. The size the request
 * is resized to is captured by the request modifier and passed to onPreviewLoaded, which does
 * nothing when no resize was computed. loadImage wraps loadImageUrl so that each callback runs
 * with the holder as receiver, and only while the screen's view exists.
 */
package com.dorderio.app.fragments

import android.graphics.Point
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.dorderio.app.model.Size
import com.dorderio.app.network.reportBrokenCloudFront
import com.dorderio.core.base.recycler.Recycler
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.nullIfEmpty
import com.dorderio.core.util.resizeToRecyclerItem
import com.dorderio.invitations.R
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import app.core.AppLogger
import com.dorderio.core.util.isShowing
import app.callbacks2.AppConfig
import app.model.DesignTemplate
import com.dorderio.app.model.FormatItem
import com.dorderio.app.model.RestrictedTemplate
import app.ui2.TemplateThumbnailTarget
import app.display.ResourceHelper

/**
 * Used as a plain function value; position is the adapter position the holder was bound to for
 * this load, and every callback compares it with itemPosition.
 */
internal class TemplateViewHolderLoadPreview(
    private val holder: Templates.TemplateViewHolder,
    private val templates: Templates,
    private val restrictedItem: RestrictedTemplate?,
    private val position: Int,
    private val format: FormatItem?,
    private val item: DesignTemplate
) : () -> Unit {
    override fun invoke() {
        // Loaded previews use FIT_CENTER; a final failure switches to CENTER_INSIDE so the error
        // icon is not scaled up.
        holder.imageView.scaleType = ImageView.ScaleType.FIT_CENTER

        val project = templates.project
        val isShowingPages = templates.hasRestrictedTemplate()
        val tag = templates.imageTag
        // Set as a side effect of whichever modifier builds the request and read later by
        // onPreviewLoaded; it stays null if no request ran the modifier.
        var resizeDimensions: Point? = null

        // Network-allowed request: it is resized to the recycler item and shows the broken-image
        // drawable on error.
        val modification: (Recycler<*>, RequestCreator) -> Unit = { r, c ->
            resizeDimensions = c.resizeToRecyclerItem(r, r.recyclerView, ResourceHelper.pxInt(10),
                -r.recyclerView.height + r.recyclerView.paddingTop)
            c.error(R.drawable.ic_broken_image_gray_24dp)
        }

        // Uses the same sizing but reads only from the local cache, with no fade, so a cached
        // preview appears at once; every URL is tried this way first.
        val cacheModification: (Recycler<*>, RequestCreator) -> Unit = { r, c ->
            modification(r, c)
            c.networkPolicy(NetworkPolicy.OFFLINE).noFade()
        }

        // If loading offline, is there a cache for url?
        // If not, force a call
        // If successful return result, else show no image icon
        val url: String? = if (isShowingPages && restrictedItem != null) {
            // Pages are indexed by how many restricted templates come before this position: at
            // position 5, with 2 other items among positions 0 to 4, this picks pages[3].
            restrictedItem.pages[position - templates.items.subList(0, position).count { it !is RestrictedTemplate }].buildUrlForFormat(restrictedItem, format, project)
        } else
            item.getPreviewUrl(format, project)

        // The order is cache, then network, then for known hosts the fallback URL from cache and
        // then network; each step runs only if the previous one failed and itemPosition still
        // equals position.
        holder.loadImage(url, holder.imageView, tag, holder, cacheModification) { success ->
            if (success) {
                onPreviewLoaded(resizeDimensions, tag, format, item, position)
            } else if (itemPosition == position) {
                loadImage(url, imageView, tag, this, modification) { success ->
                    if (success) {
                        onPreviewLoaded(resizeDimensions, tag, format, item, position)
                    } else if (itemPosition == position) {
                        // Retry with a regenerated URL if the current one points at one of the configured hosts
                        if (AppConfig.imageHosts.values.any { url?.contains(it) == true }) {
                            val fallbackUrl = if (isShowingPages && restrictedItem != null) {
                                // Uses the same page lookup as the first URL, with the extra flag
                                // set to true.
                                restrictedItem.pages[position - templates.items.subList(0, position).count { it !is RestrictedTemplate }].buildUrlForFormat(restrictedItem, format, project, true)
                            } else
                                item.getPreviewUrl(format, project, true)

                            loadImage(fallbackUrl, imageView, tag, this, cacheModification) { success ->
                                if (success) {
                                    onPreviewLoaded(resizeDimensions, tag, format, item, position)
                                } else if (itemPosition == position) {
                                    loadImage(fallbackUrl, imageView, tag, this, modification) { success ->
                                        if (success) {
                                            if (url != null && fallbackUrl != null) {
                                                // Reached only when the original URL failed and the
                                                // fallback loaded over the network, so both URLs are
                                                // reported.
                                                reportBrokenCloudFront(recycler?.activity2, url, fallbackUrl)
                                            }
                                            onPreviewLoaded(resizeDimensions, tag, format, item, position)
                                        } else if (itemPosition == position) {
                                            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                                        }
                                    }
                                }
                            }
                        } else {
                            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Evaluates to null and does nothing when resizeDimensions is null; otherwise it runs with
         * the resize point as receiver.
         */
        private fun Templates.TemplateViewHolder.onPreviewLoaded(
            resizeDimensions: Point?,
            tag: String?,
            itemFormat: FormatItem?,
            item: DesignTemplate,
            position: Int
        ) = resizeDimensions?.apply {
            AppLogger.v("Finished image load ${tag}")

            // Only items without a format get their drawable's intrinsic size stored, and only
            // once, because it is skipped when a size is already set.
            if (itemFormat == null && item.size == null) {
                item.size = imageView.drawable.run {
                    Size(intrinsicWidth, intrinsicHeight)
                }

                // Scroll to the item again now that its size is known
                if (position == itemPosition) {
                    recycler?.scrollTo(position)
                    // Returning here skips the preload step for this load.
                    return@apply
                }
            }

            (recycler as? Templates)?.run {
                val x = this@apply.x
                val y = this@apply.y
                // Preload requests get their own tag, derived from the list's tag, so they can be
                // paused or resumed separately; an empty tag disables preloading.
                val imageTag = imageTag.nullIfEmpty()?.let { "${it}_PRELOAD_QUEUE" }

                // Preloading starts only from an item at or after the span index of the last
                // visible position.
                if (imageTag != null && position >= getSpanIndexOf(findLastVisiblePosition())) {
                    // The flag is read and set under the list's lock, so only the first qualifying
                    // load starts preloading.
                    val hasStartedPreloadingAny = synchronized(this) {
                        hasStartedPreloadingThumbs.apply { hasStartedPreloadingThumbs = true }
                    }
                    if (!hasStartedPreloadingAny) {
                        // Preload the thumbnails of the following items into the cache
                        for ((offset, template) in items.drop(position + 1).withIndex()) {
                            // Falls back to the template's own findFormat() when no format is set.
                            val format = format ?: (template as? DesignTemplate)?.findFormat()

                            val url = if (hasRestrictedTemplate() && template is RestrictedTemplate) {
                                // Applies the same page-index rule to the preloaded item at
                                // position + offset + 1.
                                template.pages[position + offset + 1 - items.subList(0, position + offset + 1).count { it !is RestrictedTemplate }].buildUrlForFormat(template, format, project)
                            } else {
                                (template as? DesignTemplate)?.getPreviewUrl(format, project, false)
                            }

                            url?.let {
                                val t = TemplateThumbnailTarget(this, template, url, x, y, imageTag, position + offset + 1, format)
                                // Targets are keyed by URL, so a later preload of the same URL
                                // replaces the earlier target.
                                preloadTargets[url] = t
                                // These are cache-only, low-priority requests, sized to the same
                                // resize point as this preview.
                                loadPath(url, Picasso.Priority.LOW)
                                    .resize(x, y)
                                    .centerInside()
                                    .networkPolicy(NetworkPolicy.OFFLINE)
                                    .tag(imageTag)
                                    .into(t)
                            }
                        }
                    }

                    // Preload requests run only while the list is shown, scroll callbacks are
                    // enabled and scrolling has stopped; otherwise they are paused.
                    if (enableScrollCallbacks && isShowing && recyclerView.scrollState == RecyclerView.SCROLL_STATE_IDLE)
                        resumeImageLoad(true)
                    else
                        pauseImageLoad(true)
                }
            }
        }
    }
}

/**
 * Loads [url] into [imageView] for the template holder; [modification] adjusts the request and
 * [callback] runs on the holder with whether the image loaded.
 */
private fun Templates.TemplateViewHolder.loadImage(
    url: String?,
    imageView: ImageView,
    tag: Any?,
    caller: Templates.TemplateViewHolder,
    modification: (Recycler<*>, RequestCreator) -> Unit,
    callback: Templates.TemplateViewHolder.(Boolean) -> Unit
) = loadImageUrl(url, imageView, tag, caller, { request -> modification(this, request) }) { holder, success ->
    // A screen closed meanwhile (left for another) has no list to size a retry or the next previews by.
    if (holder.recycler?.fragment?.view != null)
        // Runs the callback with the returned holder as receiver, so imageView, itemPosition and
        // loadImage inside the retry lambdas refer to that holder.
        holder.callback(success)
}
