/*
 * Turns videos that are picked, shared or captured through intents into VideoItem records. Each
 * record holds a readable local file, a cached JPEG thumbnail, and metadata read with
 * MediaMetadataRetriever. fetchVideo is the entry point. It routes an intent either to queryVideo,
 * for the provider's own content URI, or to resolveVideo, for any other URI. Both end in
 * createVideoItem, which copies content URIs to a local file and then calls readMetadata and
 * createThumbnail. The class is also a content provider: onCreate must run first, because it sets
 * the shared contentUri and fileUri the companion helpers read, and openFile serves the single
 * shared "video" file.
 */
package com.dorderio.core.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.ThumbnailUtils
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Log
import androidx.annotation.StringRes
import androidx.documentfile.provider.DocumentFile
import com.dorderio.core.util.clearOrCreate
import app.core.logError
import app.core.logThrowable
import app.core.parseUri
import app.core.uri
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.uiThread
import com.dorderio.invitations.R
import app.display.ResourceHelper

class VideoProvider : MediaProvider() {
    companion object {
        /**
         * Width and height are already swapped by readMetadata for 90 and 270 degree rotations; a
         * timestamp of 0 means unknown, and it is mutable so resolveVideo can fill it in
         * afterwards.
         */
        class VideoMetadata(
                var timestamp: Long,
                val duration: Long,
                val rotation: Int,
                val width: Int,
                val height: Int,
                val title: String? = null
        )

        /**
         * createVideoItem always builds it with rotation 0; resolveVideo overwrites rotation
         * afterwards.
         */
        class VideoItem(
                var uri: Uri,
                var thumbnailUri: Uri,
                var source: String?,
                var rotation: Int,
                val metadata: VideoMetadata
        )

        /**
         * Set only in onCreate; reading it before the provider is created throws
         * UninitializedPropertyAccessException.
         */
        lateinit var contentUri: Uri
        /**
         * Points at the shared "video" file from getSharedVideoFile; createVideoItem deletes that
         * file after every forceRealPath copy.
         */
        lateinit var fileUri: Uri

        fun resolveVideo(uri: Uri, context: Context, forceRealPath: Boolean): VideoItem? {
            val (mediaInfo, exception) = MediaProvider.getMediaInfo(uri, context)

            // The first attempt prefers the resolved path when it differs from the URI's own path;
            // its failure is logged at WARN when a resolved path exists (a second try follows) and
            // at ERROR when none does.
            val videoItem =
                    createVideoItem(
                            if (mediaInfo.path.isNotEmpty() && mediaInfo.path != uri.path)
                                mediaInfo.path.parseUri()
                            else
                                uri,
                            context,
                            forceRealPath,
                            mediaInfo.unreadablePath,
                            if (mediaInfo.path.isEmpty()) Log.ERROR else Log.WARN
                    ) ?: if (mediaInfo.path.isNotEmpty()) {
                        // The second attempt swaps the choice: the raw uri if the first try used
                        // the resolved path, otherwise the resolved path; it logs at the default
                        // ERROR level.
                        createVideoItem(
                                if (mediaInfo.path != uri.path) uri else mediaInfo.path.parseUri(),
                                context,
                                forceRealPath,
                                mediaInfo.unreadablePath
                        )
                    } else null

            // The lookup exception is logged as an error only when no item could be built either
            // way; otherwise it is just a warning.
            if (exception != null) {
                if (videoItem == null)
                    logError(exception)
                else
                    logThrowable(Log.WARN, exception)
            }

            videoItem?.let {
                it.rotation = mediaInfo.id
                it.metadata.run {
                    // Example: a video with no date metadata has timestamp 0, so dateTaken is
                    // used; a dateTaken of 0 or less falls back to the current time.
                    if (timestamp == 0L)
                        timestamp = mediaInfo.dateTaken.takeUnless { it <= 0L } ?: System.currentTimeMillis()
                }
            }

            return videoItem
        }

        /**
         * Reads whatever the provider serves at its own contentUri; onCreate must have run.
         */
        fun queryVideo(context: Context, forceRealPath: Boolean): VideoItem? {
            return createVideoItem(contentUri, context, forceRealPath)
        }

        /**
         * Releases the retriever in every case, including one passed in by the caller, so a
         * retriever cannot be reused after this call. Throws IOException when duration, width or
         * height is missing or not positive.
         */
        @Throws(IOException::class)
        fun readMetadata(file: File, retriever: MediaMetadataRetriever = MediaMetadataRetriever(), withDate: Boolean = false): VideoMetadata {
            try {
            file.inputStream().use { retriever.setDataSource(it.fd) }

            // Two date formats are tried in order; an unparsable date becomes 0, and a missing
            // date key gives null, which is also stored as 0.
            val videoTimestamp = if (withDate) {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)?.let {
                    try {
                        SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).parse(it)
                    } catch (t: Throwable) {
                        logThrowable(Log.WARN, t)

                        try {
                            SimpleDateFormat("yyyy MM dd", Locale.US).parse(it)
                        } catch (t2: Throwable) {
                            logError(t2)
                            null
                        }
                    }?.time ?: 0L
                }
            } else null

            // Duration in milliseconds is parsed as a double before truncation, so text such as
            // "1234.0" gives 1234.
            val videoDuration = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION
            )?.toDouble()?.toLong() ?: 0L

            val videoRotation = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION
            )?.toInt() ?: 0

            var videoWidth = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
            )?.toInt() ?: 0

            var videoHeight = retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
            )?.toInt() ?: 0

            // Swap the dimensions when the video is rotated by 90 or 270 degrees
            if (videoRotation % 180 == 90) {
                // apply returns the old height after its block assigns the old width to
                // videoHeight, so 1920x1080 at rotation 90 becomes 1080x1920.
                videoWidth = videoHeight.apply {
                    videoHeight = videoWidth
                }
            }

            if (videoDuration <= 0L || videoWidth <= 0 || videoHeight <= 0)
                throw IOException("Invalid video metadata for ${file.path}: duration $videoDuration, width $videoWidth, height $videoHeight")

            return VideoMetadata(videoTimestamp ?: 0L, videoDuration, videoRotation, videoWidth, videoHeight)
            } finally {
                retriever.release()
            }
        }

        /**
         * Caches one JPEG per video path and position. The folder name is the video path with
         * separators turned into '-' and path separators into '_', e.g. /sdcard/a.mp4 at 0 ms
         * gives <cache>/-sdcard-a.mp4/0.jpg.
         */
        fun createThumbnail(videoPath: String, positionMs: Long = 0L, directory: File? = null): File? {
            var thumb: Bitmap? = null
            val dir = File(directory ?: ResourceHelper.cacheDirectory, videoPath.replace(File.separatorChar, '-').replace(File.pathSeparatorChar, '_'))
            dir.mkdirs()
            val file = File(dir, "$positionMs.jpg")
            // Despite its name, the flag is true when a usable thumbnail exists; a cached file
            // longer than one byte skips decoding entirely.
            var isVideoThumbnailIgnoredOrFailed = file.exists() && file.length() > 1

            if (!isVideoThumbnailIgnoredOrFailed) {
                try {
                    // A positive position grabs a frame near that time, converted to microseconds;
                    // position 0 uses the platform's full-screen video thumbnail.
                    if (positionMs > 0) {
                        val retriever = MediaMetadataRetriever()
                        try {
                            retriever.setDataSource(videoPath)
                            thumb = retriever.getFrameAtTime(TimeUnit.MILLISECONDS.toMicros(positionMs))
                        } finally {
                            retriever.release()
                        }
                    } else {
                        thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND)
                    }

                    if (thumb != null) {
                        file.outputStream().use {
                            thumb.compress(Bitmap.CompressFormat.JPEG, 90, it)
                        }
                    }

                    // Stays false when decoding returned no bitmap or when an exception skipped
                    // this line.
                    isVideoThumbnailIgnoredOrFailed = thumb != null
                }
                catch (t: Throwable) {
                    logThrowable(Log.WARN, t)
                }
            }

            return when {
                isVideoThumbnailIgnoredOrFailed -> file
                // A failed frame at a later position falls back once to position 0, e.g. a failing
                // 5000.jpg yields 0.jpg; failure at 0 returns null.
                positionMs > 0L -> createThumbnail(videoPath, 0, directory)
                else -> null
            }
        }

        /**
         * Resolves shared_videos/video under filesDir, or under the external directory when
         * context is null. It calls clearOrCreate on the folder first and creates the empty file
         * if it is missing; openFile serves this same file.
         */
        fun getSharedVideoFile(context: Context?): File {
            val directory = File(context?.filesDir ?: ResourceHelper.externalDirectory, "shared_videos")
            directory.clearOrCreate()
            directory.mkdirs()
            val file = File(directory, "video")
            if (!file.exists())
                file.createNewFile()
            return file
        }

        /**
         * Returns null instead of throwing when an IOException occurs (logged at logLevel), when
         * no thumbnail can be made, or when building the item throws. Every call first deletes
         * earlier temp_ copies, so a VideoItem from a previous non-forceRealPath content-URI call
         * can lose its file.
         */
        fun createVideoItem(uri: Uri, context: Context, forceRealPath: Boolean, source: String? = null, logLevel: Int = Log.ERROR): VideoItem? {
            val file: File
            val videoMetadata: VideoMetadata
            val thumbnail: File

            try {
                deleteTemporaryFiles(context)

                val uriString = uri.toString()

                file =
                        if (!uriString.startsWith("content://"))
                            File(uri.path!!) // "file://" or absolute path
                        else {
                            // Content URIs wrapping a readable path under /storage/ are used directly
                            uri.path!!.takeIf { it.matches("/?[^/]+?/storage/.+".toRegex()) }
                                    ?.replace("/storage/", "")
                                    ?.let { File(it) }
                                    ?.takeIf { it.exists() && it.canRead() }
                            ?: run {
                                // Otherwise the content is copied to a local file. Its name comes
                                // from the document's display name, else the document path or the
                                // URI string, keeping only the part after the last separator.
                                val documentFile = DocumentFile.fromSingleUri(
                                        context,
                                        uri
                                )

                                val originalFileName = (documentFile?.name ?: DocumentsContract.isDocumentUri(context, uri).let { isDocumentUri ->
                                    if (isDocumentUri) {
                                        uri.getDocumentPath()
                                    } else
                                        uri.toString()
                                }).substringAfterLast(File.separatorChar)

                                // Blank, "." and ".." names are replaced by a timestamped VID_
                                // name; names without a dot get .mp4, e.g. "clip" becomes
                                // "clip.mp4".
                                val fileName = originalFileName
                                        .takeIf { it.trim().isNotEmpty() && it != "." && it != ".." }
                                        ?: "VID_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())
                                val ext = if (fileName.contains('.')) "" else ".mp4"

                                // forceRealPath keeps the copy in the public Movies folder;
                                // otherwise the temp_ prefix marks it for deleteTemporaryFiles. A
                                // source already named temp_x becomes temp_temp_x, which that
                                // cleanup skips.
                                val file =
                                        if (forceRealPath)
                                            File(ResourceHelper.getExternalFolder(context, Environment.DIRECTORY_MOVIES), "$fileName$ext")
                                        else
                                            File(File(context.filesDir, "shared_videos"), "temp_$fileName$ext")

                                copyUriToFile(uri, file, context, documentFile)

                                if (forceRealPath)
                                    File(URL(fileUri.toString()).toURI()).delete()

                                file
                            }
                        }

                // Metadata is read before the thumbnail, so a video with invalid metadata throws
                // and is rejected without a JPEG being cached.
                videoMetadata = readMetadata(file, withDate = true)
                // The thumbnail is taken at position 0 in the default cache directory.
                thumbnail = createThumbnail(file.path) ?: return null
            } catch (e: IOException) {
                logThrowable(logLevel, e)
                return null
            }

            return try {
                VideoItem(file.uri, thumbnail.uri, source, 0, videoMetadata)
            } catch (t: Throwable) {
                null
            }
        }

        /** Deletes the temporary copies of shared videos. */
        fun deleteSharedFiles(context: Context?) = deleteTemporaryFiles(context)

        /**
         * Deletes the video thumbnails cached by [createThumbnail] (one folder per video path in
         * the cache directory, holding "<position>.jpg" frames).
         */
        fun deleteCachedFiles(context: Context?) {
            val cache = ResourceHelper.cacheDirectory
            // Only folders that are non-empty and hold nothing but digit-named .jpg files, the
            // layout createThumbnail writes, are removed; other cache folders stay.
            cache.listFiles()?.filter { dir -> dir.isDirectory && dir.listFiles()?.let { files -> files.isNotEmpty() && files.all { Regex("[0-9]+\\.jpg").matches(it.name) } } == true }
                ?.forEach { it.deleteRecursively() }
        }

        fun deleteTemporaryFiles(context: Context?) {
            val directory = File(context?.filesDir ?: ResourceHelper.externalDirectory, "shared_videos")

            if (directory.isDirectory) {
                // Deletes only names starting with temp_ but not temp_temp_; the shared "video"
                // file is left in place.
                directory.list()?.asSequence()
                    ?.filter { it.startsWith("temp_") && !it.startsWith("temp_temp_") }
                    ?.forEach { filename -> File(directory, filename).delete() }
            }
        }

        /**
         * Loads a video from an activity result or share intent on a background thread and reports
         * it to action on the UI thread. action is never called if the progress dialog cannot be
         * shown, if the activity reference is gone, or if the dialog was dismissed before loading
         * finished.
         */
        fun fetchVideo(data: Intent?, activity: Activity, @StringRes progressMessage: Int, forceRealPath: Boolean, action: (VideoItem?) -> Unit) {
            if (forceRealPath && (
                        activity.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        activity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    )
            ) {
                // OK requests both storage permissions with request code 0 and leaves action
                // uncalled; cancel reports null.
                activity.createAlertCompat(R.string.video_requires_storage_permission) {
                    positiveButton(android.R.string.ok) { _ ->
                        activity.requestPermissions(0, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    }

                    negativeButton(android.R.string.cancel) {
                        action(null)
                    }
                }.showAlertWithButtonDescriptions()
            } else {
                val progressDialog = activity.showProgressDialog(progressMessage) ?: return
                // The weak reference keeps the background task from holding the dialog alive.
                val progressRef = WeakReference(progressDialog)
                activity.doAsyncLogged {
                    var exception: Throwable? = null

                    try {
                        var permissionError = false

                        // No intent, a capture result, or a data string that is a prefix of
                        // contentUri reads the provider's own file. An intent with neither data
                        // nor EXTRA_STREAM reads that file only when it has no action. Every other
                        // intent is resolved from its URI.
                        val video =
                                if (data == null ||
                                        data.action == MediaStore.ACTION_VIDEO_CAPTURE ||
                                        (data.dataString?.let { contentUri.toString().startsWith(it) } == true)
                                ) {
                                    queryVideo(weakRef.get() ?: return@doAsyncLogged, forceRealPath)
                                } else if (data.data == null && !data.hasExtra(Intent.EXTRA_STREAM)) {
                                    if (data.action == null)
                                        queryVideo(weakRef.get() ?: return@doAsyncLogged, forceRealPath)
                                    else
                                        null
                                } else {
                                    val inputUri = data.getIntentUri()!!
                                    resolveVideo(inputUri, weakRef.get() ?: return@doAsyncLogged, forceRealPath).also { vi ->
                                        if (vi == null) {
                                            // permissionError is only set when resolveVideo
                                            // returned null, taking the result of the
                                            // READ_EXTERNAL_STORAGE check.
                                            permissionError = (weakRef.get() ?: return@doAsyncLogged)
                                                    .isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
                                        }
                                    }
                                }

                        if (video != null) {
                            // A successful item is handed to scanMediaFile before being reported.
                            weakRef.get()?.let { scanMediaFile(it, video.uri) }
                        } else if (!permissionError)
                            logError(Exception("Failed to create video from intent ${data?.describe()}"))

                        // Results are delivered only while the dialog is still showing.
                        progressRef.get()?.takeIf { it.isShowing }?.let {
                            uiThread {
                                progressRef.get()?.dismissSafely()

                                if (!permissionError) {
                                    action(video)
                                } else {
                                    // Here it is the progress dialog; cancel passes video, which
                                    // is always null in this branch.
                                    it.createAlertCompat(R.string.video_requires_storage_permission) {
                                        positiveButton(android.R.string.ok) { _ ->
                                            it.requestPermissions(0, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        }

                                        negativeButton(android.R.string.cancel) {
                                            action(video)
                                        }
                                    }.showAlertWithButtonDescriptions()
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        exception = t
                        logThrowable(Log.ERROR, t)
                    }

                    // Any exception while loading dismisses the dialog and reports null, again
                    // only if the dialog is still showing.
                    exception?.let {
                        progressRef.get()?.takeIf { it.isShowing }?.let {
                            uiThread {
                                progressRef.get()?.dismissSafely()
                                action(null)
                            }
                        }
                    }
                }
            }
        }

        /**
         * Picker for any video type, limited to openable content.
         */
        fun createPickerIntent() = Intent(Intent.ACTION_GET_CONTENT, MediaStore.Video.Media.EXTERNAL_CONTENT_URI)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .apply {
                    type = "video/*"
                }
    }

    override fun getType(uri: Uri) = "video/*"

    override fun onCreate(): Boolean {
        // Must be assigned before anything reads contentUri; the authority is the package name
        // plus ".video".
        contentUri = "content://${context!!.packageName}.video/shared_videos/".parseUri()

        return try {
            val sharedFile = getSharedVideoFile(context)
            fileUri = sharedFile.uri
            // Observers of contentUri are notified once the shared file has been prepared.
            context!!.contentResolver?.notifyChange(contentUri, null)

            true
        } catch (t: Throwable) {
            // Only IOException is swallowed. fileUri is still assigned, so later reads don't hit
            // an uninitialized lateinit, and the provider reports failure; any other error
            // propagates.
            if (t is IOException) {
                logThrowable(Log.ERROR, t)
                fileUri = "".parseUri()

                false
            } else {
                throw t
            }
        }
    }

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The uri and mode are ignored: every request opens the same shared file read-write, or
        // fails if it is missing.
        val directory = File(context!!.filesDir, "shared_videos")
        val file = File(directory, "video")

        return if (file.exists())
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)
        else
            throw FileNotFoundException(uri.path)
    }
}
