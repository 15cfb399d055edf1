/*
 * Resolves a content Uri to a filesystem path and, where MediaStore can supply them, its row id,
 * size, orientation and date taken. getMediaInfo first unwraps an embedded Uri for one authority
 * and picks a MediaStore collection from the document's media type. It then routes by document
 * authority: external-storage and raw download Uris map straight to File objects, and the rest go
 * through queryMediaStore. Results go into Ref holders that getMediaInfo creates and
 * queryMediaStore changes, and are finally packed into a MediaInfo paired with any caught error.
 * Readable files land in path, and files that exist but cannot be read land in unreadablePath.
 */
package com.dorderio.core.util

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore.Audio
import android.provider.MediaStore.Images
import android.provider.MediaStore.Video
import android.provider.OpenableColumns
import app.core.logMessage
import app.core.logStackTrace
import app.core.parseUri
import app.core.stackTraceOf
import app.display.string
import kotlin.jvm.internal.Ref
import java.io.File
import java.net.URLDecoder

/**
 * Abstract ContentProvider whose update, insert, query and delete all throw
 * UnsupportedOperationException, so subclasses must supply onCreate, getType and any file access.
 */
abstract class MediaProvider : ContentProvider() {
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = throw UnsupportedOperationException()

    companion object {
        // path falls back to the raw Uri path when nothing resolves, and unreadablePath stays null
        // unless an existing file could not be read; the numeric fields stay 0 when no MediaStore
        // row was read or dataOnly was set.
        class MediaInfo(val path: String, val unreadablePath: String?, val id: Int, val dateTaken: Long,
                        val orientation: Int, val width: Int, val height: Int)

        // Returns the MediaInfo together with the Throwable from queryMediaStore, which is null
        // when nothing was caught or when the chosen branch never queried; includeOrientation adds
        // the orientation column for non-video media, and dataOnly limits the query to DATA.
        fun getMediaInfo(
            uri: Uri,
            context: Context,
            includeOrientation: Boolean = false,
            dataOnly: Boolean = false
        ): Pair<MediaInfo, Throwable?> {
            /**
             * Mutable holders let queryMediaStore write several results in one call; they start as
             * null, 0 or false.
             */
            val path = Ref.ObjectRef<String>()
            val unreadablePath = Ref.ObjectRef<String>()
            val dataId = Ref.IntRef()
            val orientation = Ref.IntRef()
            val width = Ref.IntRef()
            val height = Ref.IntRef()
            val dateTaken = Ref.LongRef()
            path.element = uri.path.orEmpty() // In the unlikely event resolving the actual document path fails
            /**
             * Only the video branch below sets this; queryMediaStore reads it to decide whether
             * orientation is requested and read.
             */
            val isVideo = Ref.BooleanRef()
            /**
             * For this authority every "/content" is removed, the text between the first and
             * second remaining separators is kept, and that text is treated as an encoded Uri.
             */
            val mediaUri = if (uri.authority == "com.google.android.apps.photos.contentprovider") {
                // Decode the embedded real URI
                val embeddedUri = uri.toString()
                    .replace("${File.separator}content", "")
                    .substringAfter(File.separator)
                    .substringBefore(File.separator)
                // Decoding as UTF-8 turns percent escapes, and '+' into a space, back into the
                // embedded Uri text before it is parsed.
                val decodedEmbeddedUri = URLDecoder.decode(embeddedUri, "utf-8")
                parseUri(decodedEmbeddedUri)
            } else
                uri

            /**
             * Only three media types map to a MediaStore collection; any other value leaves
             * mediaStoreUri null, so where and whereArgs are null and the query goes to the
             * original Uri.
             */
            val mediaStoreUri = when (mediaUri.getDocumentMediaType()) {
                "image" -> Images.Media.EXTERNAL_CONTENT_URI
                "video" -> {
                    isVideo.element = true
                    Video.Media.EXTERNAL_CONTENT_URI
                }
                "audio" -> Audio.Media.EXTERNAL_CONTENT_URI
                else -> null
            }
            /**
             * When a collection was chosen, the query selects the single row whose _id equals the
             * document path value of the possibly unwrapped Uri.
             */
            val where = mediaStoreUri?.let { "_id=?" }
            val whereArgs = mediaStoreUri?.let { arrayOf(mediaUri.getDocumentPath()) }
            val fallbackUri = mediaStoreUri ?: uri

            /**
             * Only document Uris are routed by authority; any other Uri goes straight to
             * queryMediaStore with fallbackUri.
             */
            val error = if (DocumentsContract.isDocumentUri(context, uri)) {
                when (uri.authority) {
                    // ExternalStorageProvider
                    "com.android.externalstorage.documents" -> {
                        // The document path is taken as relative to the primary external storage
                        // directory; a missing file leaves both path fields unchanged and reports
                        // no error.
                        val file = File(Environment.getExternalStorageDirectory(), uri.getDocumentPath())

                        if (file.exists() && file.canRead())
                            path.element = file.path
                        else if (file.exists())
                            unreadablePath.element = file.path
                        null
                    }
                    // DownloadsProvider
                    "com.android.providers.downloads.documents" -> {
                        // Uris carrying a raw path after "/document/raw:" skip any query, e.g.
                        // ".../document/raw:/storage/emulated/0/Download/a.pdf" gives rawPath
                        // "/storage/emulated/0/Download/a.pdf".
                        if (path.element.contains(File.separatorChar + "document" + File.separatorChar + "raw" + File.pathSeparatorChar + File.separatorChar)) {
                            val rawPath = path.element.substringAfter(File.separatorChar + "document" + File.separatorChar + "raw" + File.pathSeparatorChar)
                            val file = File(rawPath)

                            if (file.exists() && file.canRead())
                                path.element = rawPath
                            else if (file.exists())
                                unreadablePath.element = rawPath
                            null
                        } else if (!path.element.contains(File.separatorChar + "document" + File.separatorChar + "raw" + Uri.encode(File.pathSeparator + File.separator))) {
                            val contentUri = ContentUris.withAppendedId(
                                parseUri("content:${File.separatorChar}${File.separatorChar}downloads${File.separatorChar}public_downloads"),
                                uri.getDocumentPath().toLong()
                            )
                            // Passing the Downloads folder enables queryMediaStore's last
                            // fallback, which looks up the Uri's display name inside that folder
                            // after a failed query.
                            queryMediaStore(
                                path, unreadablePath, dataOnly, includeOrientation, isVideo, context, where, whereArgs,
                                dataId, orientation, width, height, dateTaken, uri, contentUri,
                                File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
                            )
                        } else {
                            // Here the prefix is percent-encoded: Uri.encode(":") is "%3A", so the
                            // text after "/document/raw%3A" is decoded, e.g. "%2Fsdcard%2Fa.txt"
                            // becomes "/sdcard/a.txt".
                            val externalPath = Uri.decode(
                                path.element.substringAfter(File.separatorChar + "document" + File.separatorChar + "raw" + Uri.encode(File.pathSeparator))
                            )
                            val file = File(externalPath)

                            if (file.exists() && file.canRead())
                                path.element = externalPath
                            else if (file.exists())
                                unreadablePath.element = externalPath
                            null
                        }
                    }
                    // MediaProvider
                    "com.android.providers.media.documents" -> if (uri.getDocumentMediaType() == "document") {
                        // A "document" type from the media documents provider is tried first as a
                        // Downloads id.
                        val contentUri = ContentUris.withAppendedId(
                            parseUri("content:${File.separatorChar}${File.separatorChar}downloads${File.separatorChar}public_downloads"),
                            uri.getDocumentPath().toLong()
                        )
                        var downloadsError = queryMediaStore(
                            path, unreadablePath, dataOnly, includeOrientation, isVideo, context, where, whereArgs,
                            dataId, orientation, width, height, dateTaken, uri, contentUri,
                            File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS)
                        )

                        // Nothing resolved under Downloads, so look under Documents instead
                        if (path.element == uri.path)
                            // The second pass uses fallbackUri and the Documents folder, and its
                            // error replaces the first one.
                            downloadsError = queryMediaStore(
                                path, unreadablePath, dataOnly, includeOrientation, isVideo, context, where, whereArgs,
                                dataId, orientation, width, height, dateTaken, uri, fallbackUri,
                                File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOCUMENTS)
                            )
                        downloadsError
                    } else
                        queryMediaStore(
                            path, unreadablePath, dataOnly, includeOrientation, isVideo, context, where, whereArgs,
                            dataId, orientation, width, height, dateTaken, uri, fallbackUri
                        )
                    else -> queryMediaStore(
                        path, unreadablePath, dataOnly, includeOrientation, isVideo, context, where, whereArgs,
                        dataId, orientation, width, height, dateTaken, uri, fallbackUri
                    )
                }
            } else
                queryMediaStore(
                    path, unreadablePath, dataOnly, includeOrientation, isVideo, context, where, whereArgs,
                    dataId, orientation, width, height, dateTaken, uri, fallbackUri
                )

            /**
             * The error comes from whichever branch ran; the direct file branches always give
             * null.
             */
            return MediaInfo(
                path = path.element,
                unreadablePath = unreadablePath.element,
                id = dataId.element,
                dateTaken = dateTaken.element,
                orientation = orientation.element,
                width = width.element,
                height = height.element
            ) to error
        }

        /**
         * @return An error, if one arose while attempting to query MediaStore for the
         * [MediaInfo]
         */
        private fun queryMediaStore(path: Ref.ObjectRef<String>, unreadablePath: Ref.ObjectRef<String>, dataOnly: Boolean,
                                    includeOrientation: Boolean, isVideo: Ref.BooleanRef, context: Context, where: String?,
                                    whereArgs: Array<String>?, dataId: Ref.IntRef, orientation: Ref.IntRef, width: Ref.IntRef,
                                    height: Ref.IntRef, dateTaken: Ref.LongRef, uri: Uri, contentUri: Uri,
                                    externalMediaFolder: File? = null): Throwable? {
            // error holds the Throwable from the first lookup, or null when it completed,
            // including when no file or row matched.
            val error: Throwable? = try {
                // Paths containing "/external_files/" are mapped onto external storage, e.g.
                // "/external_files/DCIM/a.jpg" becomes "<external storage>/DCIM/a.jpg", and no
                // query runs when that file exists.
                val externalFiles = "${File.separator}external_files${File.separator}"
                val providedFile = if (externalFiles in path.element)
                    File(Environment.getExternalStorageDirectory(), path.element.substringAfter(externalFiles))
                else
                    null

                if (providedFile != null && providedFile.exists()) {
                    if (providedFile.canRead())
                        path.element = providedFile.path
                    else
                        unreadablePath.element = providedFile.path
                } else {
                    // dataOnly requests only DATA; otherwise _ID, WIDTH, HEIGHT and DATE_TAKEN are
                    // added, with ORIENTATION only for non-video media when includeOrientation is
                    // set. Only the first row is read.
                    context.contentResolver.query(
                        contentUri,
                        when {
                            dataOnly -> arrayOf(Images.ImageColumns.DATA)
                            includeOrientation && !isVideo.element -> arrayOf(
                                Images.ImageColumns.DATA,
                                Images.ImageColumns._ID,
                                Images.ImageColumns.WIDTH,
                                Images.ImageColumns.HEIGHT,
                                Images.ImageColumns.ORIENTATION,
                                Images.ImageColumns.DATE_TAKEN
                            )
                            else -> arrayOf(
                                Images.ImageColumns.DATA,
                                Images.ImageColumns._ID,
                                Images.ImageColumns.WIDTH,
                                Images.ImageColumns.HEIGHT,
                                Images.ImageColumns.DATE_TAKEN
                            )
                        },
                        where,
                        whereArgs,
                        null
                    ).use { c ->
                        if (c != null && c.moveToFirst()) {
                            // Failures while reading columns are logged here and not returned, so
                            // fields read before the failure keep their values and the outer error
                            // stays null.
                            try {
                                c.getString(c.getColumnIndexOrThrow(Images.ImageColumns.DATA))?.let {
                                    val destination = File(it)
                                    if (destination.exists() && destination.canRead())
                                        path.element = it
                                    else if (destination.exists())
                                        unreadablePath.element = it
                                }

                                // Each column is read only when the projection above requested it,
                                // since getColumnIndexOrThrow throws for a column that is not
                                // present.
                                if (!dataOnly)
                                    dataId.element = c.getInt(c.getColumnIndexOrThrow(Images.ImageColumns._ID))

                                if (!dataOnly && includeOrientation && !isVideo.element)
                                    orientation.element = c.getInt(c.getColumnIndexOrThrow("orientation"))

                                if (!dataOnly) {
                                    width.element = c.getInt(c.getColumnIndexOrThrow(Images.ImageColumns.WIDTH))
                                    height.element = c.getInt(c.getColumnIndexOrThrow(Images.ImageColumns.HEIGHT))

                                    // Width and height are swapped for quarter turns so they
                                    // describe the displayed image, e.g. a 4000x3000 row with
                                    // orientation 90 yields width 3000 and height 4000;
                                    // orientation stays 0 when it was not read, so no swap
                                    // happens.
                                    if (orientation.element == 90 || orientation.element == 270) {
                                        val originalWidth = width.element
                                        width.element = height.element
                                        height.element = originalWidth
                                    }

                                    dateTaken.element = c.getLong(c.getColumnIndexOrThrow(Images.ImageColumns.DATE_TAKEN))
                                }
                            } catch (e: Throwable) {
                                logStackTrace(6, e)
                            }
                        }
                    }
                }
                null
            } catch (e: Throwable) {
                // Any exception from the lookup itself is logged and becomes the first error.
                logMessage(3, stackTraceOf(e))
                e
            }

            // The fallbacks below run only after the first lookup failed.
            if (error == null)
                return null

            // The external storage prefix is removed from the current path and the remainder is
            // tried as a file path.
            val storagePath = path.element.replace(Environment.getExternalStorageDirectory().toString(), "")
            val storageFile = File(storagePath)
            if (storageFile.exists()) {
                if (storageFile.canRead())
                    path.element = storagePath
                else
                    unreadablePath.element = storagePath
            } else if (externalMediaFolder != null) {
                // With a media folder given, the Uri's display name is resolved inside that
                // folder, e.g. "report.pdf" under Downloads.
                val e2: Throwable? = try {
                    context.contentResolver.query(
                        uri,
                        arrayOf(OpenableColumns.DISPLAY_NAME),
                        null,
                        null,
                        null
                    ).use { c ->
                        if (c != null && c.moveToNext() && !File(storagePath).exists()) {
                            try {
                                val rawPath = File(externalMediaFolder, c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME))).path
                                val file = File(rawPath)

                                if (file.exists() && file.canRead())
                                    path.element = rawPath
                                else if (file.exists())
                                    unreadablePath.element = rawPath
                            } catch (e: Throwable) {
                                logStackTrace(6, e)
                            }
                        }
                    }
                    null
                } catch (e: Throwable) {
                    logMessage(3, stackTraceOf(e))
                    e
                }

                // A failure of this second lookup is returned instead of the first; otherwise the
                // first error is returned even when a fallback resolved the path.
                if (e2 != null)
                    return e2
            }

            return error
        }

        // Returns the intent unchanged only when exactly one activity resolves it; with zero or
        // several matches it is wrapped in a chooser titled string(titleId).
        fun createChooser(intent: Intent, context: Context, titleId: Int): Intent =
            context.packageManager.queryIntentActivities(intent, 0).run {
                if (size != 1) Intent.createChooser(intent, string(titleId)) else intent
            }
    }
}
