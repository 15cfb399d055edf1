/*
 * Extension helpers build and tune Picasso RequestCreator requests. They load from a URI, path,
 * resource or file at HIGH priority by default, set placeholder and error drawables, skip caches,
 * size images to a recycler item or the display, and hand results to callbacks. A path-keyed flag
 * in the default preferences links requestInvalidation and noCacheIfInvalidated: the first sets
 * the flag, and the next request for that path clears it and bypasses both caches once. fetch runs
 * the blocking get off the UI thread and returns to the UI thread for the callback.
 */
@file:JvmName("PicassoKt")
package com.dorderio.core.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.ImageView

import androidx.annotation.DrawableRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import app.core.AppLogger
import app.core.VisibilityCallback
import app.core.WeakTargetCallback
import app.display.ResourceHelper
import app.display.getBoolean
import app.display.getDefaultPreferences
import app.display.putBoolean
import app.display.removePreference

import com.dorderio.invitations.R
import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

import java.io.File

import kotlin.math.max

import org.jetbrains.anko.uiThread

/**
 * The same resource is used for both the loading placeholder and the error image.
 */
fun RequestCreator.withPlaceholderAndError(@DrawableRes drawableId: Int): RequestCreator =
    placeholder(drawableId).error(drawableId)

fun RequestCreator.withPlaceholderAndBrokenImage(
    drawable: Drawable?,
    addBrokenIcon: Boolean = true
): RequestCreator {
    // With no drawable the request is returned unchanged, so neither a placeholder nor an error
    // image is set.
    if (drawable == null) return this

    val placeholder = drawable
        .let {
            // Only bitmap drawables get the icon overlay; any other drawable is used as it is for
            // both states.
            if (
                addBrokenIcon &&
                it is BitmapDrawable
            ) try {
                // The icon is drawn on a mutable copy, so the source drawable's bitmap is not
                // painted on.
                it.bitmap.copy(it.bitmap.config, true).let {
                    val canvas = Canvas(it)

                    ResourceHelper.loadDrawable(null, R.drawable.ic_broken_image_gray_24dp).apply {
                        val iconSize = ResourceHelper.dpToPxInt(24)
                        // Centres a 24dp square; for a 200px wide canvas and a 72px icon, left is
                        // (200-72)/2 = 64 and right is (200+72)/2 = 136.
                        setBounds((canvas.width - iconSize) / 2, (canvas.height -
                                iconSize) / 2, (canvas.width + iconSize) / 2, (canvas.height +
                                iconSize) / 2)
                        draw(canvas)
                    }

                    BitmapDrawable(ResourceHelper.defaultResources!!, it)
                }
            } catch (t: Throwable) {
                // Any failure while copying or drawing is logged, and the plain drawable is used
                // instead.
                AppLogger.logWarning(t)
                it
            } else
                it
        }

    // The plain drawable shows while loading; only the error state gets the copy with the
    // broken-image icon.
    return placeholder(drawable).error(placeholder)
}

/**
 * Loads the image in the background and passes it, or null on failure, to [callback] on the UI
 * thread.
 */
fun <T> RequestCreator.fetch(callbackTarget: T, callback: (target: T, bitmap: Bitmap?) -> Unit) {
    callbackTarget.doAsyncLogged {
        try {
            // get() blocks until the image is loaded, which is why it runs inside the async block.
            val bitmap = this@fetch.get()
            uiThread { callback(it, bitmap) }
        } catch (t: Throwable) {
            AppLogger.logThrowable(6, t)
            // The callback still runs on failure, with a null bitmap.
            uiThread { callback(it, null) }
        }
    }
}

val picasso: Picasso
    get() = Picasso.get()

/**
 * Bypasses both the in-memory cache and the network cache for this one request.
 */
fun RequestCreator.noCache() =
    memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE)

/**
 * Reading the flag also clears it, so only the first request after requestInvalidation skips the
 * caches.
 */
fun RequestCreator.noCacheIfInvalidated(path: String) =
    if (consumeMustInvalidate(path)) noCache() else this

fun <T> RequestCreator.into(view: ImageView, viewVisibilityHolder: View, callbackTarget: T, callback: (target: T, success: Boolean) -> Unit) =
    into(view, VisibilityCallback(viewVisibilityHolder, callbackTarget, callback))

fun <T> RequestCreator.into(view: ImageView, callbackTarget: T, callback: T.(success: Boolean) -> Unit) =
    into(view, WeakTargetCallback(callbackTarget, callback))

/**
 * Keys are the prefix followed by the path; the result is whatever putBoolean reports.
 */
fun requestInvalidation(path: String): Boolean {
    val prefix = "MUST_INVALIDATE_"
    return getDefaultPreferences().putBoolean("$prefix$path", true)
}

fun consumeMustInvalidate(path: String): Boolean {
    val prefix = "MUST_INVALIDATE_"
    val doesExist = getDefaultPreferences().getBoolean("$prefix$path")
    // The key is removed only when it read true, so a repeat call for the same path finds no
    // stored key.
    if (doesExist) getDefaultPreferences().removePreference("$prefix$path")
    return doesExist
}

fun loadUri(uri: Uri?, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator =
    picasso.load(uri).priority(priority)

/**
 * An empty path is turned into null before it reaches Picasso.
 */
fun loadPath(path: String?, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator =
    picasso.load(path.takeIf { !it.isNullOrEmpty() }).priority(priority)

fun loadResource(@DrawableRes resourceId: Int, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator =
    picasso.load(resourceId).priority(priority)

fun loadFile(file: File?, priority: Picasso.Priority = Picasso.Priority.HIGH): RequestCreator =
    file?.let { picasso.load(it).priority(priority) } ?: loadUri(null, priority)

/**
 * Fractions are truncated by toInt, so 99.9f becomes 99.
 */
fun RequestCreator.resizeTo(targetWidth: Float, targetHeight: Float) =
    resize(targetWidth.toInt(), targetHeight.toInt())

fun RequestCreator.resizeToRecyclerItem(
    recycler: Recycler<*>,
    rv: RecyclerView = recycler.recyclerView,
    extraHorizontalSpace: Int = 0,
    extraVerticalSpace: Int = 0
): Point {
    // isVertical is true only for a HORIZONTAL orientation; VERTICAL, any other value or an
    // unknown layout manager gives false.
    val isVertical = when (
        (recycler.layoutManager2 as? LinearLayoutManager)?.orientation
            ?: (recycler.layoutManager2 as? StaggeredGridLayoutManager)?.orientation
    ) {
        LinearLayoutManager.VERTICAL -> false
        LinearLayoutManager.HORIZONTAL -> true
        else -> false
    }

    // When isVertical is false the padded width is split across spanCount; width 1080, padding 16
    // + 16, spanCount 2 and no extra give (1080 - 32) / 2 = 524.
    val horizontalSpace =
        (if (isVertical) rv.width - rv.paddingLeft - rv.paddingRight
        else (rv.width - rv.paddingLeft - rv.paddingRight) /
                recycler.spanCount) - extraHorizontalSpace

    // The padded height is split across spanCount only when isVertical is true; otherwise the
    // whole padded height is used.
    val verticalSpace =
        (if (isVertical) (rv.height - rv.paddingTop - rv.paddingBottom) /
                recycler.spanCount else rv.height -
                rv.paddingTop - rv.paddingBottom) - extraVerticalSpace

    // Sizes below zero, such as large extra space on a view not yet laid out, are clamped to 0.
    val constrainedHorizontalSpace = max(0, horizontalSpace)
    val constrainedVerticalSpace = max(0, verticalSpace)

    // The resize is applied when at least one side is positive; the Point is returned either way,
    // so callers see the computed size even when no resize was set.
    if (constrainedHorizontalSpace > 0 || constrainedVerticalSpace > 0)
        resize(constrainedHorizontalSpace, constrainedVerticalSpace).centerInside()

    return Point(constrainedHorizontalSpace, constrainedVerticalSpace)
}

/**
 * Paddings are subtracted from the display size; centerInside keeps the aspect ratio within that
 * box.
 */
fun RequestCreator.resizeToDisplay(horizontalPadding: Int = 0, verticalPadding: Int = 0) =
    resize(
        ResourceHelper.displayMetrics.widthPixels - horizontalPadding,
        ResourceHelper.displayMetrics.heightPixels - verticalPadding
    ).centerInside()

/**
 * Scales the image down (never up) to fit [maxWidth] by [maxHeight] px, by default the display,
 * keeping its aspect ratio.
 */
fun RequestCreator.downscale(
    maxWidth: Int = ResourceHelper.displayMetrics.widthPixels,
    maxHeight: Int = ResourceHelper.displayMetrics.heightPixels
): RequestCreator = resize(maxWidth, maxHeight).centerInside().onlyScaleDown()
