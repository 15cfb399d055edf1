/*
 * Reads the device's video rows from MediaStore in ascending ID order. Each row with positive
 * width and height that is not already in the list becomes an asset Media. New entries go to the
 * front, so the highest ID ends up first. Each one starts background work that counts down a
 * shared counter. The function blocks until that counter reaches zero, then returns the given list
 * with the additions.
 */
@file:JvmName("GalleryVideoFetcher")

package com.dorderio.app.utilities.editor

import android.Manifest
import android.content.Context
import android.provider.MediaStore
import com.dorderio.app.model.Media
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.core.util.isPermissionGranted
import app.core.logThrowable
import app.core.logVerbose
import java.util.concurrent.atomic.AtomicInteger

@Suppress("DEPRECATION")
fun Context.getDeviceVideos(media: MutableList<Media> = ArrayList()): List<Media>? {

    if (isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE))
        return null

    val uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
    val projection = arrayOf(
        MediaStore.Video.Media._ID,
        MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.DATE_TAKEN,
        MediaStore.Video.Media.WIDTH,
        MediaStore.Video.Media.HEIGHT
    )

    val sort = MediaStore.Video.Media._ID
    val pending = AtomicInteger(0)

    contentResolver.query(uri, projection, null, null, sort)?.let {
        while (it.moveToNext()) {
            try {
                // Each row has its own try, so a missing column or a failed read is logged and
                // only that row is skipped.
                val idColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val dateTakenColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN)
                val widthColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)
                val heightColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)
                val dataURIColumn = it.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)

                val id = it.getInt(idColumn)
                val dateTaken = it.getLong(dateTakenColumn)
                val width = it.getInt(widthColumn)
                val height = it.getInt(heightColumn)

                // A null or empty path becomes the empty string, and that string is also used as
                // the media and file ids.
                val dataURI = it.getString(dataURIColumn)?.takeIf { it.isNotEmpty() } ?: ""
                val video = Media(Media.typeAsset).apply {
                    assetId = id.toString()
                    // A zero or negative date taken falls back to the current time.
                    epochDate = if (dateTaken > 0) dateTaken else System.currentTimeMillis()
                    mediaId = dataURI
                    url = dataURI
                    fileUrl = dataURI
                }
                // The duplicate check relies on Media equality through contains. Example: ids 1,
                // 2, 3 read in that order end up as [3, 2, 1], ahead of any earlier entries.
                if (video !in media && width > 0 && height > 0) {
                    media.add(0, video)
                    pending.incrementAndGet()
                    // The counter goes back down only inside the block given to doAsyncLogged,
                    // which is what the wait loop below depends on.
                    video.doAsyncLogged {
                        pending.decrementAndGet()
                    }
                }
            } catch (e: Throwable) {
                logThrowable(5, e)
            }
        }

        logVerbose("videos fetched: ${media.size}")

        it.close()
    }

    // wait until every video handed to the background work is done
    while (pending.get() > 0)
        // Polls every 100 ms on the calling thread, so the call does not return until all
        // background work has finished.
        Thread.sleep(100)

    return media
}

val imageMimeTypes = arrayOf("image/png", "image/gif", "image/bmp", "image/tiff",
    "image/x-icon", "image/webp")
