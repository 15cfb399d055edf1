package com.dorderio.core.util

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import androidx.annotation.DrawableRes
import app.core.VisibilityCallback
import app.core.WeakTargetCallback
import app.display.ResourceHelper
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import java.io.File

/** The shared Picasso instance. */
fun getPicasso(): Picasso = Picasso.get()

/** Request builders, named after their callers; all load at high priority. */
fun requestImage(url: String?): RequestCreator = loadPath(url)

fun urlRequest(url: String?): RequestCreator = loadPath(url)

fun picassoUrl(url: String?): RequestCreator = loadPath(url)

fun fileRequest(file: File?): RequestCreator = loadFile(file)

fun picassoResource(@DrawableRes resId: Int): RequestCreator = loadResource(resId)

fun loadImage(@DrawableRes resId: Int): RequestCreator = loadResource(resId)

/** A request for an image needed at once, ahead of the list thumbnails loading beside it. */
fun loadAsap(url: String?): RequestCreator = loadPath(url, Picasso.Priority.HIGH)

/** Drops [url] from Picasso's memory cache and makes its next request skip the HTTP cache too. */
fun invalidateCache(url: String?) {
    if (url.isNullOrBlank()) return
    getPicasso().invalidate(url)
    requestInvalidation(url)
}

fun invalidateImage(url: String?) = invalidateCache(url)

/** Loads into [target] and calls [callback] with the outcome, while [context] is still alive. */
fun <C> RequestCreator.intoWithCallback(target: ImageView, context: C, callback: (C.(Boolean) -> Unit)?) {
    if (callback == null) into(target)
    else into(target, WeakTargetCallback(context) { c: C, success: Boolean -> callback(c, success) })
}

/** Like [intoWithCallback], and [progressView] shows while the image loads and hides once it is done. */
fun <C> RequestCreator.intoWithViewCallback(target: ImageView, progressView: View, context: C, callback: (C.(Boolean) -> Unit)?) {
    into(target, VisibilityCallback(progressView, context) { c: C, success: Boolean -> callback?.invoke(c, success) })
}

fun <C> RequestCreator.intoView(target: ImageView, context: C, callback: C.(Boolean) -> Unit) =
    intoWithCallback(target, context, callback)

/** Fetches the bitmap in the background; [callback] gets it, or null on failure, on the UI thread. */
fun <C> RequestCreator.fetchBitmap(context: C, callback: C.(Bitmap?) -> Unit) =
    fetch(context) { c, bitmap -> callback(c, bitmap) }

fun <C> RequestCreator.loadBitmap(context: C, callback: C.(Bitmap?) -> Unit) = fetchBitmap(context, callback)

/** Caches the result under [key] rather than the URL, so a signed or changing URL still hits the cache. */
fun RequestCreator.withCacheKey(key: String?): RequestCreator = if (key.isNullOrEmpty()) this else stableKey(key)

/**
 * Shows [placeholder] while loading. On a [refresh] the image already shown stays until the new one
 * arrives instead.
 */
fun RequestCreator.withPlaceholder(placeholder: Drawable?, refresh: Boolean = false): RequestCreator = when {
    refresh -> noPlaceholder()
    placeholder != null -> placeholder(placeholder)
    else -> this
}

fun RequestCreator.withPlaceholder(@DrawableRes placeholderId: Int): RequestCreator = placeholder(placeholderId)

/**
 * Scales the image down, never up, to at most [maxWidth] by [maxHeight] (0 = free side), keeping its
 * aspect ratio. By default, the display width.
 */
fun RequestCreator.limitSize(
    maxWidth: Int = ResourceHelper.displayMetrics.widthPixels,
    maxHeight: Int = 0
): RequestCreator = if (maxWidth <= 0 && maxHeight <= 0) this else resize(maxOf(0, maxWidth), maxOf(0, maxHeight)).onlyScaleDown()

/**
 * Sizes the request to one cell of [recycler] less the given spacing (margins and paddings count
 * on both sides). Before the list is laid out, the image gets [defaultAspectOverride] (or the
 * recycler's default item height) as its height instead.
 */
fun RequestCreator.resizeToRecyclerItemDefault(
    recycler: Recycler<*>,
    margin: Int = 0,
    padding: Int = 0,
    contentPadding: Int = 0,
    horizontalPadding: Int = 0,
    verticalPadding: Int = 0,
    defaultAspectOverride: Int = 0
): RequestCreator {
    val around = 2 * (margin + padding + contentPadding)
    val size = resizeToRecyclerItem(
        recycler,
        extraHorizontalSpace = around + 2 * horizontalPadding,
        extraVerticalSpace = around + 2 * verticalPadding
    )
    if (size.x <= 0 && size.y <= 0) {
        val height = if (defaultAspectOverride > 0) defaultAspectOverride else recycler.defaultItemHeight
        if (height > 0) resize(0, height)
    }
    return this
}
