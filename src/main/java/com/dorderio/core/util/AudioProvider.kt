/*
 * Turns a picked or shared audio URI into a local file with a known date and duration. fetchAudio
 * is the UI entry point: it handles the storage permission dialog, shows a progress dialog, runs
 * resolveAudio on a background thread and hands the result back on the UI thread. resolveAudio
 * asks MediaProvider for a real path, then calls loadAudio, which either reads a readable file
 * directly or copies a content URI into external or internal storage before readMetadata checks
 * it. Temporary copies get a temp_ prefix under shared_audio and are deleted before each new load.
 */
package com.dorderio.core.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.util.Log
import androidx.annotation.StringRes
import androidx.documentfile.provider.DocumentFile
import com.dorderio.invitations.R
import app.core.asUri
import app.core.logError
import app.core.logThrowable
import app.core.toUri
import app.display.externalDirectory
import app.display.getExternalFolder
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object AudioProvider {

    /**
     * Tries up to two sources, logging only a warning on the first try when a second one is still
     * possible.
     */
    fun resolveAudio(uri: Uri, context: Context, persistent: Boolean): Audio? {
        val (mediaData, mediaError) = MediaProvider.getMediaInfo(uri, context)

        var audio: Audio? = loadAudio(
            if (mediaData.path.isNotEmpty() && mediaData.path != uri.path)
                mediaData.path.toUri()
            else
                uri,
            context,
            persistent,
            if (mediaData.path.isEmpty()) Log.ERROR else Log.WARN
        )

        // The retry swaps the source. When the media path differed from the URI path, the first
        // try used the file path and this one uses the original URI, for example /storage/a.mp3
        // and then the content URI. When the two paths were equal, the first try used the URI and
        // this one uses the path.
        if (audio == null && mediaData.path.isNotEmpty()) {
            audio = loadAudio(
                if (mediaData.path == uri.path)
                    mediaData.path.toUri()
                else
                    uri,
                context,
                persistent,
                Log.ERROR
            )
        }

        // The media lookup error is logged as an error only when no audio came out; otherwise it
        // is a warning.
        if (mediaError != null) {
            if (audio == null)
                logError(mediaError)
            else
                logThrowable(Log.WARN, mediaError)
        }

        if (audio != null) {
            // This overwrites the 0 that loadAudio always sets.
            audio.sourceType = mediaData.id
            // A time of 0 means readMetadata found no date it could parse. The media store's date
            // taken is used instead, or the current time when that is not positive.
            if (audio.metadata.time == 0L) {
                audio.metadata.time =
                    if (mediaData.dateTaken <= 0L)
                        System.currentTimeMillis()
                    else
                        mediaData.dateTaken
            }
        }

        return audio
    }

    /**
     * Loads the audio picked in [data] in the background and passes it to [action], or `null` on failure.
     */
    fun fetchAudio(
        data: Intent?,
        activity: Activity,
        @StringRes progressText: Int,
        forceRealPath: Boolean,
        action: (audio: Audio?) -> Unit
    ) {
        if (forceRealPath &&
                (activity.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        activity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
            activity.alertCompat(R.string.audio_requires_storage_permission) {
                positiveButton(android.R.string.ok) {
                    activity.requestPermissions(
                        0,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
                negativeButton(android.R.string.cancel) { action(null) }
            }.showAlertWithButtonDescriptions()
        } else {
            // The whole load runs only when a progress dialog could be shown, so action is never
            // called if showProgressDialog returns null.
            activity.showProgressDialog(progressText)?.let { dialog ->
                val progressRef = WeakReference(dialog)

                // Anko runs this block on a background thread, and uiThread posts back only while
                // the activity is still alive.
                activity.doAsync {
                    var error: Throwable? = null

                    try {
                        val audio: Audio? =
                            if (data != null)
                                // An intent without a URI throws here and ends in the catch below,
                                // which reports null.
                                resolveAudio(data.getIntentUri()!!, weakRef.get() ?: return@doAsync, forceRealPath)
                            else null

                        val permissionError =
                            if (audio == null)
                                (weakRef.get() ?: return@doAsync).isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)
                            else false

                        if (audio != null)
                            weakRef.get()?.let { scanMediaFile(it, audio.uri) }

                        // The result is delivered only while the progress dialog is still showing.
                        // If the dialog was closed in the meantime, action is not called.
                        progressRef.get()?.takeIf { it.isShowing }?.run {
                            uiThread { uiActivity ->
                                progressRef.get()?.dismissSafely()

                                if (!permissionError)
                                    action(audio)
                                else {
                                    uiActivity.alertCompat(R.string.audio_requires_storage_permission) {
                                        positiveButton(android.R.string.ok) {
                                            uiActivity.requestPermissions(
                                                0,
                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                            )
                                        }
                                        negativeButton(android.R.string.cancel) { action(audio) }
                                    }.showAlertWithButtonDescriptions()
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        logThrowable(Log.ERROR, e)
                        error = e
                    }

                    // Any throwable from the block is logged, and then, if the dialog still shows,
                    // action receives null on the UI thread after the dialog is dismissed.
                    if (error != null) {
                        progressRef.get()?.takeIf { it.isShowing }?.run {
                            uiThread {
                                progressRef.get()?.dismissSafely()
                                action(null)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The retriever is always released in the finally block, so one passed in by the caller cannot
     * be used after this call.
     */
    @Throws(IOException::class)
    fun readMetadata(
        file: File,
        retriever: MediaMetadataRetriever = MediaMetadataRetriever(),
        readDate: Boolean = false
    ): AudioMetadata {
        try {
        FileInputStream(file).use { retriever.setDataSource(it.fd) }

        val time =
            if (readDate) {
                // The date is parsed first with the compact pattern with a T separator, then with
                // the space-separated year month day pattern. If the key is missing or both
                // patterns fail, time is 0.
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE)?.let { date ->
                    try {
                        SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US).parse(date)
                    } catch (e: Throwable) {
                        logThrowable(Log.WARN, e)
                        try {
                            SimpleDateFormat("yyyy MM dd", Locale.US).parse(date)
                        } catch (e1: Throwable) {
                            logError(e1)
                            null
                        }
                    }
                }?.time ?: 0L
            } else 0L

        // Duration arrives as text in milliseconds and is parsed through Double, so a fractional
        // value is truncated. A missing value becomes 0, which the check below rejects with an
        // IOException.
        val duration =
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDouble()?.toLong() ?: 0L

        if (duration <= 0L)
            throw IOException("Invalid audio metadata for ${file.path}: duration $duration")

        return AudioMetadata(time, duration)
        } finally {
            retriever.release()
        }
    }

    /**
     * time is in epoch milliseconds and 0 when unknown; it is mutable so resolveAudio can fill it
     * in later.
     */
    class AudioMetadata(
        var time: Long,
        val duration: Long
    )

    class Audio(var uri: Uri, var sourceType: Int, val metadata: AudioMetadata)

    /** Deletes the temporary copies of shared audio. */
    fun deleteSharedFiles(context: Context?) = deleteTemporaryFiles(context)

    /**
     * Uses the app's internal files directory, or externalDirectory when context is null.
     */
    fun deleteTemporaryFiles(context: Context?) {
        val destDir = File(
            context?.filesDir ?: externalDirectory,
            "shared_audio"
        )

        /**
         * Only names starting with temp_ are deleted, and names starting with temp_temp_ are kept.
         * For example, temp_a.mp3 is removed but temp_temp_a.mp3 stays.
         */
        if (destDir.isDirectory)
            destDir.list()?.asSequence()
                ?.filter { it.startsWith("temp_") && !it.startsWith("temp_temp_") }
                ?.forEach { File(destDir, it).delete() }
    }

    /**
     * @param uri The URI of the audio to load (content URIs are copied locally).
     * @param persistent If `true`, the copy of the file to load will be in external storage. If `false`,
     * it will be a temporary copy in the internal storage directory for shared audio.
     * @param errorLevel The priority of errors logged in case of failure.
     */
    fun loadAudio(uri: Uri, context: Context, persistent: Boolean, errorLevel: Int): Audio? {
        var audio: Audio? = null
        try {
            // Let's clean up any previous temporal audio file when a next audio file is received
            deleteTemporaryFiles(context)

            val uriString = uri.toString()
            // A URI that is not a content URI is treated as a plain file path.
            val destPath: File =
                if (!uriString.startsWith("content://")) {
                    File(uri.path!!)
                } else run {
                    val filePath = uri.path!!
                    // Matches a content path that has /storage/ after a leading segment. For
                    // example, /root/storage/emulated/0/a.mp3 becomes /storage/emulated/0/a.mp3,
                    // and that file is used directly when it exists and is readable, with no copy
                    // made.
                    val uriPathIsReadableFile = filePath.contains("""/?[^/]+?/storage/.+""".toRegex())

                    if (uriPathIsReadableFile) {
                        val file = File(filePath.replaceBefore("/storage/", ""))

                        val isReadableFile =
                            file.run { exists() && canRead() }

                        if (isReadableFile)
                            return@run File(filePath.replaceBefore("/storage/", ""))
                    }

                    val documentFile = DocumentFile.fromSingleUri(context, uri)
                    // The file name comes from the document provider. If there is none, it comes
                    // from the document path or the full URI string, cut to the part after the
                    // last separator.
                    var lastPathSegment = (documentFile?.name ?: run {
                        val contentPath =
                            if (DocumentsContract.isDocumentUri(context, uri)) uri.getDocumentPath()
                            else uri.toString()
                        contentPath
                    }).substringAfterLast(File.separatorChar)

                    // Blank, "." or ".." names are replaced with AUDIO_ plus the current local
                    // timestamp.
                    if (lastPathSegment.trim().isEmpty() || lastPathSegment == "." || lastPathSegment == "..")
                        lastPathSegment = "AUDIO_" + SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(Date())

                    // A name without a dot gets .mp3 appended, so voice becomes voice.mp3.
                    if (!lastPathSegment.contains('.'))
                        lastPathSegment += ".mp3"

                    val target =
                        if (persistent) {
                            // Above API level 30 persistent copies go to the Recordings folder;
                            // otherwise they go to Podcasts.
                            val type =
                                if (Build.VERSION.SDK_INT > 30) Environment.DIRECTORY_RECORDINGS
                                else Environment.DIRECTORY_PODCASTS
                            File(context.getExternalFolder(type), lastPathSegment)
                        } else File(File(context.filesDir, "shared_audio"), "temp_$lastPathSegment")

                    copyUriToFile(uri, target, context, documentFile)
                    target
                }

            // If readMetadata throws, audio stays null and is returned as null.
            audio = Audio(
                uri = destPath.asUri(),
                sourceType = 0,
                metadata = readMetadata(destPath, readDate = true)
            )
        } catch (e: IOException) {
            // Only IOException is caught here and logged at the priority the caller chose; other
            // exceptions pass through to the caller.
            logThrowable(errorLevel, e)
        }

        return audio
    }

}
