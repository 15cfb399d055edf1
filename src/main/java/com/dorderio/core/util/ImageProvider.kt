/*
 * Decodes picked or camera-captured images into temporary JPEG or PNG copies in the app's files
 * directory and describes them with ImageInfo. As a content provider, it also serves the single
 * file the camera writes into. fetchImage shows a progress dialog and starts the background task,
 * which calls loadImageInfo for a picked URI or loadCapturedImage for a capture. Both go through
 * decodeToFile, then readExifInfo, then fillMissingInfo for fields still unset. contentUri is
 * shared state set in onCreate and read by the capture intent and loadCapturedImage.
 */
package com.dorderio.core.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import androidx.exifinterface.media.ExifInterface
import app.display.ResourceHelper
import app.core.parseUri
import app.core.toUri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/**
 * Provides temporary image files for capture using a [MediaStore.ACTION_IMAGE_CAPTURE] [Intent]
 * and serves these file contents using content://.
 */
class ImageProvider : MediaProvider() {

    companion object {

        /**
         * Width and height describe the image as displayed, because readExifInfo swaps them for 90
         * or 270 degree rotations. Zero or non-positive values mean unknown and are filled by
         * fillMissingInfo.
         */
        class ImageInfo(var uri: Uri, var png: Boolean, var width: Int, var height: Int) {
            var fileSize = 0
            var rotation = 0
            var mirroredHorizontally = false
            var mirroredVertically = false
            var timestamp = 0L
        }

        val imageMimeTypes = arrayOf("image/svg+xml", "image/png", "image/gif", "image/bmp", "image/tiff", "image/x-icon", "image/webp")
        val mediaMimeTypes = arrayOf("image/*", "video/*")

        /**
         * Assigned by onCreate; reading it before the provider has been created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var contentUri: Uri

        fun loadImageInfo(uri: Uri, context: Context): ImageInfo? {
            val (mediaInfo, e) = MediaProvider.getMediaInfo(uri, context, true)
            val name = try {
                DocumentFile.fromSingleUri(context, uri)?.name?.takeIf { it.isNotEmpty() }
                    ?: mediaInfo.path
            } catch (e: Throwable) {
                e.logAsAppError()
                mediaInfo.path
            }
            // Anything not named .jpg or .jpeg, ignoring case, is stored as PNG: "IMG.JPEG" gives
            // JPEG, while "a.gif" or an empty name gives PNG.
            val png = !name.endsWith(".jpg", true) && !name.endsWith(".jpeg", true)
            // The log level for a failed decode depends on whether a retry from the media path
            // will follow.
            var imageInfo = decodeToFile(uri, createTempFileName(png), png, context, level = if (mediaInfo.path.isEmpty()) 6 else 5)
            if (imageInfo == null && mediaInfo.path.length > 0)
                imageInfo = decodeToFile(parseUri(mediaInfo.path), createTempFileName(png), png, context)
            // A media-info error is logged as an app error only when no image could be produced at
            // all.
            if (e != null) {
                if (imageInfo == null)
                    e.logAsAppError()
                else
                    logAsAppWarning(5, e)
            }
            imageInfo?.let { fillMissingInfo(it, mediaInfo) }
            return imageInfo
        }

        /**
         * Each field is replaced only while it still holds its default or a non-positive size, so
         * EXIF values take precedence. If neither source gave a positive timestamp, it ends as the
         * current time.
         */
        private fun fillMissingInfo(image: ImageInfo, media: MediaProvider.Companion.MediaInfo) {
            if (image.fileSize == 0)
                image.fileSize = media.id
            if (image.rotation == 0)
                image.rotation = media.orientation
            if (image.width < 1)
                image.width = media.width
            if (image.height < 1)
                image.height = media.height
            if (image.timestamp == 0L)
                image.timestamp = media.dateTaken
            if (image.timestamp < 1L)
                image.timestamp = System.currentTimeMillis()
        }

        /**
         * Decodes the file the camera wrote through contentUri, always as JPEG. The intent is
         * passed so its "data" extra can serve as a last fallback.
         */
        fun loadCapturedImage(context: Context, intent: Intent?): ImageInfo? {
            val imageInfo = decodeToFile(contentUri, createTempFileName(false), false, context, intent)
            imageInfo?.let {
                val (mediaInfo, e) = MediaProvider.getMediaInfo(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, context, true)
                if (e != null)
                    logAsAppWarning(5, e)
                fillMissingInfo(it, mediaInfo)
            }
            return imageInfo
        }

        /**
         * @param[uri] The image uri to decode, falling back to a video thumbnail or the intent's "data" extra
         * @param[fileName] Name of the file in the app's files directory that the bitmap is written to
         * @return The image information if the bitmap was successfully written, otherwise null
         */
        @Suppress("DEPRECATION")
        fun decodeToFile(uri: Uri, fileName: String, png: Boolean, context: Context, intent: Intent? = null, level: Int = 6): ImageInfo? {
            // Runs before the new file is written, so earlier temp copies are removed while this
            // one survives. That includes copies an earlier ImageInfo still points to.
            deleteTemporaryFiles(context)

            var e: Throwable? = null
            var bitmap: Bitmap? = try {
                // An IOException is kept and logged only if the video-thumbnail fallback below
                // also yields nothing; other throwables are logged at once.
                try {
                    context.contentResolver.openInputStream(uri)?.use {
                        BitmapFactory.decodeStream(it)
                    }
                } catch (t: IOException) {
                    logAsAppDebug(3, t.toStringWithoutClassName())
                    e = t
                    null
                }
            } catch (t: Throwable) {
                logAsAppWarning(6, t)
                null
            }
            if (bitmap == null)
                // Media that BitmapFactory cannot decode, such as a video, gets a full-screen
                // thumbnail built from the URI path.
                bitmap = ThumbnailUtils.createVideoThumbnail(uri.path!!, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)
            if (e != null && bitmap == null)
                logAsAppWarning(level, e)

            // Last resort for captures is the intent's "data" extra bitmap, logged as an error
            // since the full-size decode failed.
            if (bitmap == null && intent != null && intent.hasExtra("data")) {
                try {
                    Exception("Failed to create full size image from intent ${intent.toStringRecursive()}").logAsAppError()
                    bitmap = intent.getParcelableExtra("data")
                } catch (t: Throwable) {
                    logAsAppWarning(6, t)
                }
            }

            if (bitmap != null) {
                try {
                    // Quality is 100, and mode 0 is private, replacing any existing file of that
                    // name.
                    context.openFileOutput(fileName, 0).use {
                        bitmap.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 100, it)
                    }
                    val imageInfo = ImageInfo(File(context.filesDir, fileName).toUri(), png, bitmap.width, bitmap.height)
                    // EXIF is read from a fresh stream of the source URI. A failure there keeps
                    // the bitmap's own dimensions and still returns the image.
                    try {
                        context.contentResolver.openInputStream(uri)?.use {
                            readExifInfo(imageInfo, it)
                        }
                    } catch (t: Throwable) {
                        logAsAppWarning(6, t)
                    }
                    return imageInfo
                } catch (t: Throwable) {
                    logAsAppWarning(6, t)
                }
            }

            return null
        }

        /**
         * Returns the ParseException from a bad date instead of throwing it; other failures
         * propagate to the caller.
         */
        fun readExifInfo(image: ImageInfo, stream: InputStream): ParseException? {
            return try {
                val exifInfo = ExifInterface(stream)
                // Maps the EXIF orientation to degrees plus mirror flags, e.g. 6 gives 90 and 7
                // gives 90 mirrored horizontally. Unknown or missing values give 0.
                image.rotation = when (exifInfo.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
                    2 -> { image.mirroredHorizontally = true; 0 }
                    3 -> 180
                    4 -> { image.mirroredVertically = true; 0 }
                    5 -> { image.mirroredHorizontally = true; 270 }
                    6 -> 90
                    7 -> { image.mirroredHorizontally = true; 90 }
                    8 -> 270
                    else -> 0
                }
                image.width = exifInfo.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, image.width)
                image.height = exifInfo.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, image.height)
                // Dimensions are swapped for quarter turns, e.g. 4000x3000 with orientation 6
                // becomes 3000x4000.
                if (image.rotation == 90 || image.rotation == 270) {
                    val width = image.width
                    image.width = image.height
                    image.height = width
                }

                // The EXIF date is parsed in the device's default time zone. A missing or
                // non-positive date keeps the earlier timestamp. A parse error also keeps it,
                // while the rotation and size set above remain.
                @Suppress("SimpleDateFormat")
                image.timestamp = exifInfo.getAttribute(ExifInterface.TAG_DATETIME)
                    ?.let { SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.getDefault()).parse(it) }
                    ?.time
                    ?.takeIf { it > 0L }
                    ?: image.timestamp
                null
            } catch (e: ParseException) {
                logAsAppWarning(5, e)
                e
            }
        }

        /** Deletes the temporary copies of shared and captured images. */
        fun deleteSharedFiles(context: Context?) = deleteTemporaryFiles(context)

        private fun deleteTemporaryFiles(context: Context?) {
            // Without a context, the external directory is cleaned instead.
            val directory = context?.filesDir ?: ResourceHelper.externalDirectory
            if (directory.isDirectory)
                // Matches only names of the form built by createTempFileName, so the provider's
                // "image" file is kept.
                directory.list()?.asSequence()?.filter { Regex("temp_[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}.(jpg|png)").matches(it) }?.forEach {
                    File(directory, it).delete()
                }
        }

        /**
         * The camera writes its full-size output to contentUri, which openFile maps to the single
         * "image" file. The write grant lets the camera app open it.
         */
        fun createCaptureIntent() =
            Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                .putExtra(MediaStore.EXTRA_OUTPUT, contentUri)

        fun createPickIntent(imagesOnly: Boolean) =
            Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .putExtra(Intent.EXTRA_MIME_TYPES, if (imagesOnly) imageMimeTypes else mediaMimeTypes)

        /**
         * A random UUID gives each copy a unique name that matches the pattern
         * deleteTemporaryFiles removes.
         */
        private fun createTempFileName(png: Boolean) = "temp_${UUID.randomUUID()}.${if (png) "png" else "jpg"}"

        fun fetchImage(intent: Intent?, activity: Activity, progressMessage: Int, action: (ImageInfo?) -> Unit) {
            // Without a dialog nothing is fetched, and action is never called.
            val progress = activity.showProgressDialog(progressMessage) ?: return
            // Held weakly so the background task does not keep the dialog alive.
            val progressRef = WeakReference(progress)
            activity.doAsyncLogged(FetchImageTask(intent, progressRef, action))
        }
    }


    override fun onCreate(): Boolean {
        // Assigned first, so contentUri exists even when creating the file below fails.
        contentUri = parseUri("content://${context!!.packageName}/")
        return try {
            // Creates the empty capture target if it is missing, since openFile refuses to serve
            // until it exists.
            File(context!!.filesDir, "image").apply { if (!exists()) createNewFile() }.toUri()
            context!!.contentResolver?.notifyChange(contentUri, null)
            true
        } catch (e: IOException) {
            logAsAppWarning(6, e)
            parseUri("")
            false
        }
    }

    /**
     * Every URI reports the generic image type, as only the one file is served.
     */
    override fun getType(uri: Uri) = "image/*"

    /**
     * Ignores the URI path and always opens the one "image" file read-write so the camera can
     * write to it; the path only appears in the not-found message.
     */
    override fun openFile(uri: Uri, mode: String) =
        ParcelFileDescriptor.open(File(context!!.filesDir, "image").takeIf { it.exists() } ?: throw FileNotFoundException(uri.path), ParcelFileDescriptor.MODE_READ_WRITE)
}
