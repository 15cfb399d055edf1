/*
 * Turns a decoded bitmap into a drawable sticker in the editor, then upgrades that sticker. It
 * runs on an Anko background context. It first resets an existing sticker or creates a new one.
 * After that, one of three paths follows: subscription media are licensed and re-added through the
 * brand kit, SVG media are handed to the activity's external SVG handling, and all other media
 * load a larger image, cache it to a file and swap the drawable. The activity's pendingDownloads
 * map, keyed by downloadId, decides whether the result still applies. Work touching the activity
 * UI goes through uiThread.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.Gravity

import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.addAssetsToBrandKitQuietly
import com.dorderio.app.utilities.getMimeTypeByExtension
import com.dorderio.app.utilities.isLinkAvailable
import com.dorderio.app.utilities.obtainLicense
import com.dorderio.app.utilities.replaceImageFolder
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.loadPath
import com.dorderio.core.util.resizeTo
import com.dorderio.core.util.resizeToDisplay

import app.model.MediaAsset

import app.core.log
import app.core.logException

import com.dorderio.app.widget.stickerView.Sticker

import java.io.File
import java.io.FileOutputStream

import kotlin.jvm.internal.Ref

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import org.json.JSONObject

/**
 * Invoked as a function with the async context. downloadId is a shared mutable reference whose
 * element is rewritten when a new sticker is created. A modify callback returning true suppresses
 * the default added-or-replaced notification.
 */
internal class AddOrReplaceDrawableStickerTask(
    private val media: Media,
    private val bitmap: Bitmap,
    private val type: DrawableSticker.Type,
    private val stickerToReplace: DrawableSticker?,
    private val recordReplace: Boolean,
    private val modify: ((sticker: DrawableSticker, b: AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?,
    private val downloadId: Ref.ObjectRef<String>,
    private val fetchActivity: StickerViewEditorActivity,
    private val originallyBackgroundRemoved: Boolean,
    private val file: File,
    private val cache: File?
) : (AnkoAsyncContext<StickerViewEditorActivity>) -> Unit {

    /**
     * Undo records store elements by url and thumbUrl. Every before or after element matching the
     * pre-download pair is replaced with a fresh element built from the sticker, so undo and redo
     * restore the upgraded image. Both sides of one record can match.
     */
    private fun replaceStickerInUndoStack(
        activity: StickerViewEditorActivity,
        url: String?,
        thumbUrl: String?,
        sticker: Sticker
    ) {
        val element = activity.toEditorElementWithSvg(sticker)

        for (record in activity.undoStack) {
            if (record is StickerViewEditorActivity.StickerActionRecord) {
                if (record.elementBefore?.url == url && record.elementBefore?.thumbUrl == thumbUrl)
                    record.elementBefore = element

                if (record.elementAfter?.url == url && record.elementAfter?.thumbUrl == thumbUrl)
                    record.elementAfter = element
            }
        }
    }

    override fun invoke(b: AnkoAsyncContext<StickerViewEditorActivity>) {
        media.size = Size(bitmap.width, bitmap.height)

        // SVG media are shown as ELEMENT while the bitmap is a placeholder; the untouched type
        // still selects the SVG branch further down.
        val drawType = if (type != DrawableSticker.Type.SVG) type else DrawableSticker.Type.ELEMENT
        val activity = b.weakRef.get() ?: return
        val folder = if (activity.isTablet) "/tab/" else "/mobile/"
        val bestLargeVersion = media.getBestLargeVersion(folder.removeSurrounding("/"), allowCredentials = true)
        // For example, folder "/tab/" becomes "tab" for the version lookup. Without a best
        // version, media.url is required non-null and its image folder is swapped.
        val largeUrl = bestLargeVersion?.url2 ?: media.url!!.replaceImageFolder(folder)

        val sticker = stickerToReplace.let { replace ->
            if (replace != null) {
                replace.type.let { originalType ->
                    if (recordReplace)
                        // Marked as being edited before reset, so the replace is recorded against
                        // this sticker.
                        b.weakRef.get()?.elementBeingEdited = replace

                    // The return exits invoke entirely if the activity is gone, leaving no
                    // sticker.
                    replace.reset(BitmapDrawable(b.weakRef.get()?.resources ?: return, bitmap), media, drawType)

                    // originalType was read before reset, so the notification reports the type the
                    // sticker had before replacement.
                    if (modify?.invoke(replace, b) != true)
                        b.uiThread {
                            it.onStickerAddedOrReplaced(replace, originalType, false, recordReplace)

                            if (originallyBackgroundRemoved)
                                it.onBackgroundRemoved(reversed = true)
                        }

                    replace
                }
            } else {
                DrawableSticker(BitmapDrawable(b.weakRef.get()?.resources ?: return, bitmap), media, drawType).also { s ->
                    b.weakRef.get()?.pendingDownloads?.remove(downloadId.element)
                    downloadId.element = s.tag
                    b.weakRef.get()?.pendingDownloads?.put(downloadId.element, media)

                    if (modify?.invoke(s, b) != true)
                        b.uiThread {
                            it.onStickerAddedOrReplaced(s, s.type, false, addOrUpdateUndoStack = false)
                        }
                }
            }
        }

        // Captured before the cache step overwrites them, because undo records still reference
        // these values.
        val urlBefore = media.url
        val thumbUrlBefore = media.thumbUrl

        // After licensing, the sticker is re-added from the first MediaAsset, or else the last
        // asset. An asset type of 1 forces ELEMENT. If no assets come back, the download is just
        // completed.
        if (media.includedInSubscription && media.purchaseJson != null) {
            val joPurchase = media.joPurchase
            b.obtainLicense(
                joPurchase,
                JSONObject(),
                media.contentType,
                BrandKitContext.EDITOR_USER_ASSETS,
                null,
                { }
            ) { assets ->
                if (assets != null) {
                    addAssetsToBrandKitQuietly(assets)
                    val brandKitItem = assets.firstOrNull { it is MediaAsset } ?: assets.last()
                    addOrReplaceDrawableSticker(brandKitItem.toMedia(), (brandKitItem as? MediaAsset)?.let {
                        if (it.type == 1) DrawableSticker.Type.ELEMENT else type
                    } ?: type, false, replace = sticker, addOrUpdateUndoStackImmediately = false, modify = modify)
                } else {
                    completeStickerDownload(downloadId.element)
                }
            }
        } else if (type == DrawableSticker.Type.SVG) {
            b.uiThread {
                it.addOrReplaceExternalSvgSticker(media, type, downloadId.element, sticker, file, { editorActivity ->
                    editorActivity.weakRef.get()?.let { editor -> replaceStickerInUndoStack(editor, urlBefore, thumbUrlBefore, this) }
                    modify?.invoke(this, editorActivity) == true
                }, false)
            }
        } else {
            // Differing urls mean a larger image can be fetched. Equal urls mean the bitmap
            // already in hand is what gets cached.
            if (media.url != media.thumbUrl) {
                val c = try {
                    loadPath(largeUrl).also {
                        // Paid media with a known large version are resized to that exact size and
                        // cropped from the top-left. Otherwise they are fitted to the display.
                        if (media.paid && bestLargeVersion != null)
                            it.resizeTo(bestLargeVersion.width, bestLargeVersion.height).centerCrop(Gravity.START or Gravity.TOP)
                        else
                            it.resizeToDisplay()
                    }.get()
                } catch (e: Throwable) {
                    logException(e)
                    null
                } ?:
                if (isLinkAvailable(largeUrl))
                    null
                else
                    // Fall back to the default url when the large version could not be loaded
                    try {
                        loadPath(media.url).also { c ->
                            val d = media.versions?.first()
                            // First-version dimensions are used only when both are positive.
                            if (media.paid && d != null && d.width > 0 && d.height > 0)
                                c.resizeTo(d.width, d.height).centerCrop(Gravity.START or Gravity.TOP)
                            else
                                c.resizeToDisplay()
                        }.get()
                    } catch (e: Throwable) {
                        logException(e)
                        null
                    }

                c?.let { d ->
                    try {
                        // JPEG is chosen only when the cache extension maps to image/jpeg,
                        // otherwise PNG. On success the media points at the local file and loses
                        // its thumbnail. Any failure is logged and leaves the media fields as they
                        // were.
                        val format = if (getMimeTypeByExtension(cache!!.extension) == "image/jpeg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
                        FileOutputStream(cache).use { d.compress(format, 90, it) }

                        media.type = Media.typeLocalUrl
                        media.url = cache.path
                        media.fileUrl = cache.path
                        media.thumbUrl = null
                    } catch (e: Throwable) {
                        log(5, e)
                    }
                }

                // If this media no longer owns the pending entry, the result is stale, so the
                // placeholder is recycled and nothing else happens.
                if (b.weakRef.get()?.pendingDownloads?.get(downloadId.element) != media) {
                    bitmap.recycle()
                    return
                }

                if (c != null) {
                    // Swaps in the loaded bitmap, frees the placeholder and repoints undo records
                    // from the old urls.
                    sticker.replaceDrawable(BitmapDrawable(fetchActivity.resources, c), true)
                    bitmap.recycle()

                    b.weakRef.get()?.let { replaceStickerInUndoStack(it, urlBefore, thumbUrlBefore, sticker) }
                }

                // Runs even when c is null, so the pending download is always closed on this path.
                b.uiThread { it.completeStickerDownload(downloadId.element) }
            } else {
                try {
                    val format = if (getMimeTypeByExtension(cache!!.extension) == "image/jpeg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG
                    FileOutputStream(cache).use { bitmap.compress(format, 90, it) }

                    media.type = Media.typeLocalUrl
                    media.url = cache.path
                    media.fileUrl = cache.path
                    media.thumbUrl = null
                } catch (e: Throwable) {
                    log(5, e)
                }

                // Here the bitmap stays as the sticker's drawable, so it is recycled only when the
                // result is stale.
                if (b.weakRef.get()?.pendingDownloads?.get(downloadId.element) != media) {
                    bitmap.recycle()
                    return
                }

                b.uiThread { it.completeStickerDownload(downloadId.element) }
            }
        }
    }
}
