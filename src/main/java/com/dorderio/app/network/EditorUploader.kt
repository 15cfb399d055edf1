/*
 * Uploads the user's selected media and reports the result as events. When launched, a fixed
 * thread pool runs one UploadProducer and threadCount UploadConsumer tasks, which share this
 * object's photoQueue and nextPhotoToUpload. uploadPhoto prepares each file and sends it to S3,
 * then either records the returned URL or, when scrapbookId is set, registers the upload with the
 * server. uploadedPhotos and currentlyUploadedPhotos are the shared state, guarded by lock; an
 * upload that leaves currentlyUploadedPhotos empty triggers allPhotosUploaded and then
 * finishUploads. startUploads must run first, and stop ends the uploader: no method here sets
 * stopped back to false.
 */
package com.dorderio.app.network

import app.dialogs.ServerUrls
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.system.ErrnoException
import app.core.AppLogger
import app.display.ResourceHelper
import com.dorderio.core.util.FileOps
import app.network.UploadConsumer
import app.network.UploadProducer
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.FileUpload
import com.dorderio.app.utilities.getUploadTempFile
import com.dorderio.app.utilities.getUserHash
import com.dorderio.app.utilities.registerEventBus
import com.dorderio.app.utilities.resizeBitmap
import com.dorderio.app.utilities.rotateBitmap
import com.dorderio.app.utilities.saveBitmap
import com.dorderio.app.utilities.showContactErrorDialog
import com.dorderio.app.utilities.toastCantProcessRequest
import com.dorderio.app.utilities.unregisterEventBus
import com.dorderio.app.utilities.uploadFileExtension
import com.dorderio.app.utilities.uploadFileToS3
import com.dorderio.core.base.postToUiThread
import org.jetbrains.anko.doAsync
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import java.io.File
import java.net.URL
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlin.math.min
import okhttp3.FormBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The context is stored as its application context, and selectedPhotos is copied into a
 * CopyOnWriteArrayList, so the caller's list is never changed.
 */
class EditorUploader(
    context: Context,
    selectedPhotos: List<Media>,
    val resizingLogic: PhotoResizingLogic,
    val scrapbookId: String?,
    val flow: MediaPickingFlow,
    val brandKitContext: BrandKitContext?
) {
    /**
     * Holds the launch time in milliseconds until allPhotosUploaded overwrites it with the elapsed
     * duration.
     */
    var startTime = 0L

    var uploadPrefix: String? = null

    var executor: ExecutorService? = null

    /**
     * Worker threads and callbacks read this without taking lock, so it is volatile; once stop
     * sets it, every upload entry point returns early.
     */
    @Volatile
    var stopped = false

    /**
     * Number of consumer tasks; the pool gets one extra thread for the producer.
     */
    val threadCount = 1

    /**
     * Bumped once per upload attempt so that generated file names stay distinct; a FAILED upload
     * decrements it again.
     */
    val uploadCount = AtomicInteger(0)

    var context: Context = context.applicationContext

    /**
     * Bounded to a single element, so at most one media can sit in the queue at a time.
     */
    val photoQueue = ArrayBlockingQueue<Media>(1)
    /**
     * Both lists are plain ArrayLists; the completion callbacks and removeFromUploading change
     * them only while holding lock.
     */
    val uploadedPhotos = ArrayList<Media>()
    val currentlyUploadedPhotos = ArrayList<Media>()
    val selectedPhotos = CopyOnWriteArrayList<Media>(selectedPhotos)
    /**
     * True until the pool is launched; stop sets it back to true, which makes a second stop call a
     * no-op.
     */
    var notLaunched = true
    val lock = Object()

    /**
     * Callers invoke this while holding lock. shutdownNow interrupts the producer and consumer
     * threads, and finishUploads is posted to the UI thread rather than run here.
     */
    fun allPhotosUploaded() {
        startTime = System.currentTimeMillis() - startTime
        AppLogger.logInfo("ALL PHOTOS FINISHED in ${startTime / 1000.0} seconds!!!")
        executor!!.shutdownNow()
        postToUiThread { finishUploads() }
    }

    /**
     * Used only when scrapbookId is non-null, which is why the !! below holds. The media counts as
     * uploaded only if the server answers success; it fills platformPhotoId, the raw response, and
     * url (thumbUrl gets the same tempLink). Either way the media leaves the in-flight list and
     * the completion check runs, so a rejected photo still lets the batch finish.
     */
    fun callUploadAsyncForPhoto(media: Media, threadNo: Int, key: String) {
        if (stopped) return

        AppLogger.logInfo("triggering successAsync for assetId: ${media.assetId}" + "on thread: $threadNo")

        var request = FormBody.Builder()
            .add("type", "me")
            .add("bucket", "media-bucket.example")
            .add("key", key)

        @Suppress("NAME_SHADOWING")
        request = request.add("scrapbookId", scrapbookId!!)

        FirestarterK<JSONObject>(context, "upload/successasync", request.build(), ServerUrls.baseUrl, false, true) {
            if (it.result?.optBoolean("success") == true) {
                media.platformPhotoId = (it.result as JSONObject).getString("photoId")
                media.uploadAsyncResponse = (it.result as JSONObject).toString()
                media.url = (it.result as JSONObject).getString("tempLink")
                media.thumbUrl = media.url

                synchronized(lock) {
                    uploadedPhotos.add(media)
                }
            }

            removeFromUploading(media)

            synchronized(lock) {
                if (currentlyUploadedPhotos.isEmpty())
                    allPhotosUploaded()
            }
        }
    }

    /**
     * selectedPhotos is cleared before stop() runs. Because of this, stop finds an empty list and
     * logs instead of posting cmdPhotoUploadCancelled for photos that actually finished.
     */
    fun finishUploads() {
        val json = JSONArray()
        try {
            selectedPhotos.forEach {
                appendPhotoJson(it, json)
            }

        } catch (e: JSONException) {
            AppLogger.logException(e)
        }
        selectedPhotos.clear()
        // One cmdPhotoUploaded event is posted per successfully uploaded media, carrying the brand
        // kit context and flow.
        if (uploadedPhotos.isNotEmpty()) {
            uploadedPhotos.forEach {
                Event(
                    "cmdPhotoUploaded",
                    data = brandKitContext,
                    media = it,
                    flow = flow
                ).post()
            }
        } else {
            AppLogger.logInfo("No uploaded photos, unable to send cmdPhotoUploaded")
        }
        stop()
    }

    /**
     * Returns the first selected media that is uploadable, not yet uploaded and not in flight, and
     * marks it in flight before returning it. For example, with [A uploaded, B not uploadable, C],
     * C is returned and added to currentlyUploadedPhotos. Because forEach is inline, the return
     * exits this function. It returns null when stopped or when nothing qualifies.
     */
    fun nextPhotoToUpload(): Media? {
        AppLogger.logInfo("trying to get next photo to upload")
        var p: Media? = null

        if (stopped)
            return p

        selectedPhotos.forEach {
            if (!uploadedPhotos.contains(it) && !currentlyUploadedPhotos.contains(it) && it.isUploadable) {
                p = it
                currentlyUploadedPhotos.add(it)
                AppLogger.logInfo("got one: ${p!!.assetId}")
                return p
            }
        }
        AppLogger.logInfo("didn't get one")
        return p
    }

    /** Normal photo upload only. Async upload has its own thing. */
    fun onPhotoUploaded(photo: Media, threadNo: Int, url: String) {
        // For a YouTube video the uploaded file is its thumbnail, taken from thumbUrl by
        // getRightlySizedImgFromAssetWithFilename, so the S3 URL goes to thumbUrl.
        if (photo.type == Media.typeYouTubeVideo) photo.thumbUrl = url else photo.url = url

        synchronized(lock) {
            uploadedPhotos.add(photo)
        }
        removeFromUploading(photo)

        AppLogger.logInfo("thread: $threadNo, currentlyUploadedPhotos: ${currentlyUploadedPhotos.size}")

        // An empty in-flight list is taken to mean the whole batch is done.
        synchronized(lock) {
            if (currentlyUploadedPhotos.isEmpty())
                allPhotosUploaded()
        }
    }

    /**
     * Removes photo from currently uploading when its done uploading
     */
    fun removeFromUploading(photo: Media) {
        synchronized(lock) {
            AppLogger.logVerbose("currently uploaded photos before remove: ${currentlyUploadedPhotos.size}")
            currentlyUploadedPhotos.remove(photo)
            AppLogger.logVerbose("currently uploaded photos after remove: ${currentlyUploadedPhotos.size}")
        }
    }

    /**
     * Registers for events so that onEvent can cancel. If nothing is uploadable it finishes at
     * once; stop does nothing then because notLaunched is still true, so the bus is unregistered
     * here explicitly.
     */
    fun startUploads() {
        uploadPrefix = getUserHash()
        registerEventBus()
        AppLogger.logVerbose("STARTING UPLOADS")

        startTime = System.currentTimeMillis()
        if (selectedPhotos.any { it.isUploadable }) {
            if (!stopped)
                postToUiThread {
                    synchronized(lock) {
                        // The launch is posted to the UI thread and checked under lock, so
                        // repeated startUploads calls create only one pool.
                        if (notLaunched) { // this can be received multiple times, need to make sure we only exec once
                            // With threadCount = 1 this gives two threads: the producer and
                            // consumer number 0.
                            executor = Executors.newFixedThreadPool(threadCount + 1)

                            executor!!.submit(UploadProducer(this))

                            val start = 0
                            val end = threadCount
                            for (i in start until end) {
                                executor!!.submit(UploadConsumer(this, i))
                            }
                            notLaunched = false
                        }
                    }
                }
        } else {
            finishUploads()
            unregisterEventBus()
        }
    }

    /**
     * Does nothing unless the pool was launched. isPartOfDeleting suppresses the per-photo
     * cmdPhotoUploadCancelled events. It then deletes the upload temp directory, unregisters, sets
     * stopped, and shuts the pool down on a background thread rather than inline.
     */
    fun stop(isPartOfDeleting: Boolean = false) {
        synchronized(lock) {
            if (notLaunched) return
            AppLogger.logInfo("EditorUploader.stop()")

            if (isPartOfDeleting)
                AppLogger.logInfo("EditorUploader stopped silently (probably as part of deleting element)")
            else if (selectedPhotos.isNotEmpty()) {
                selectedPhotos.forEach {
                    Event(
                        "cmdPhotoUploadCancelled",
                        data = brandKitContext,
                        media = it,
                        flow = flow
                    ).post()
                }
            } else
                AppLogger.logInfo("No photos, unable to send cmdPhotoUploadCancelled")

            getUploadTempFile()?.let { FileOps.deleteRecursively(it) }
            unregisterEventBus()
            stopped = true
            executor?.let { doAsync { executor!!.shutdownNow() } }
            notLaunched = true
        }
    }

    /**
     * The file name is prefix, dash, current millis, then the count, then the extension; for
     * example prefix "ab", millis 5000, count 3 and ".jpg" give "ab-50003.jpg".
     */
    fun uploadPhoto(photo: Media, thread: Int) {
        AppLogger.logInfo("consumer thread $thread got the photo")

        if (stopped)
            return

        val currentUploadCount = uploadCount.incrementAndGet()
        val extension = uploadFileExtension(photo)
        val uploadName = "$uploadPrefix-${System.currentTimeMillis()}$currentUploadCount$extension"

        // The file is prepared while holding lock, so decoding and resizing never overlap with
        // other lock holders. A null or missing file stops the whole uploader and shows a toast.
        val f = synchronized(lock) {
            getRightlySizedImgFromAssetWithFilename(context, photo, resizingLogic, uploadName).let {
                if (it == null || !it.exists()) {
                    stop()
                    AppLogger.logError(
                        Exception(
                            "Upload file null or doesn't exist: ${it?.absolutePath}, resizingLogic: $resizingLogic, filename: $uploadName"
                        )
                    )
                    postToUiThread {
                        context.iToastRes(R.string.failed_to_load_image)
                    }

                    null
                } else it
            }
        } ?: return

        // One flag per tenth of progress, 0 through 10. For example, progress 0.37 gives milestone
        // 3, which is logged only the first time it is reached; progress 1.0 uses index 10.
        val progressMilestones = BooleanArray(11)
        var previousPercent = -1

        AppLogger.logInfo("currentUploadCount = $currentUploadCount")
        context.uploadFileToS3(f, "original",
            confirmedExtension = extension.removePrefix("."),
            bucket = "media-bucket.example",
            bucketIdent = "virginia",
            progress = { progress ->
                photo.progress = progress

                val percent = 100f * progress
                val milestone = (10f * progress).toInt()
                if (milestone < progressMilestones.size && !progressMilestones[milestone]) {
                    progressMilestones[milestone] = true
                    AppLogger.logInfo("$thread: Image $currentUploadCount progress: $percent%, ${photo.mediaId}")
                }

                if (percent.toInt() != previousPercent) {
                    previousPercent = percent.toInt()
                    val totalProgress: Float = selectedPhotos.map { it.progress }.sum() / selectedPhotos.size
                    AppLogger.logVerbose("totalProgress: $totalProgress")
                    Event(
                        "cmdPhotoUploadProgressUpdate",
                        "",
                        (totalProgress * 100f).toInt(),
                        data = brandKitContext,
                        flow = flow
                    ).post()
                }

                !stopped
            }
        ) { state, url, key, _ ->
            when (state) {
                // Finishing runs on a background thread. Any throwable from either path resets the
                // photo's progress, drops it from the in-flight list and stops the uploader. The
                // outer catch covers failures inside that handling too.
                FileUpload.COMPLETED -> {
                    context.doAsync {
                        try {
                            val error = try {
                                if (scrapbookId != null)
                                    callUploadAsyncForPhoto(photo, thread, key)
                                else
                                    onPhotoUploaded(photo, thread, url)
                                null
                            } catch (t: Throwable) {
                                AppLogger.logThrowable(6, t)
                                t
                            }
                            if (error != null) {
                                photo.progress = 0f
                                removeFromUploading(photo)
                                stop()
                            }
                        } catch (t: Throwable) {
                            AppLogger.logThrowable(6, t)
                            photo.progress = 0f
                            removeFromUploading(photo)
                            stop()
                        }
                    }
                }
                // A failed upload ends the whole batch rather than skipping to the next photo.
                FileUpload.FAILED -> {
                    removeFromUploading(photo)
                    uploadCount.decrementAndGet()
                    AppLogger.logWarning(Exception("FileUpload.FAILED when uploading for flow: $flow, fallback failed too"))
                    context.iToastRes(R.string.failed_to_upload_selected_image_please_try_again)
                    stop()
                }
                FileUpload.CANCELED -> {
                    AppLogger.logInfo("Media upload cancelled, doing nothing")
                }
                else -> {}
            }
        }
    }

    /**
     * Uploadable media are added only once uploaded, using their platformPhotoId; media that are
     * not uploadable are sent using their own prepared dictionary. A blank description adds no
     * "comment" key.
     */
    @Throws(JSONException::class)
    fun appendPhotoJson(photo: Media, json: JSONArray) {
        if (photo.isUploadable) {
            if (photo in uploadedPhotos) {
                json.put(JSONObject().apply {
                    put("type", "ANDROID")
                    put("id", photo.platformPhotoId)
                    put("date", photo.epochDate.toString())
                    if (!photo.description.isNullOrBlank())
                        put("comment", photo.description)
                })
            }
        } else {
            json.put(photo.prepareOnlinePhotoDictionaryForSending())
        }
    }

    // Events

    @Suppress("UNUSED")
    fun onEvent(event: Event) {
        // Only cmdPhotoUploadCancel is handled. Data that is not a list becomes empty, and if no
        // element matches any selected photo's willReplaceSvgId the function returns without
        // stopping. A null data value skips that check and still stops.
        when (event.command) {
            "cmdPhotoUploadCancel" -> event.data?.let { data ->
                ((data as? List<*>) ?: emptyList<Any?>()).intersect(selectedPhotos.map { it.willReplaceSvgId })
                    .let { if (it.isEmpty()) return }
            }

            else -> return
        }

        stop(isPartOfDeleting = true)
    }

    /**
     * Original sends the source file unchanged; Editor and Base64Thumb decode the image and
     * downscale it.
     */
    enum class PhotoResizingLogic {
        Editor,
        Original,
        Base64Thumb
    }

    companion object {
        /**
         * A "file:" URL is converted through its URI; any other string is used directly as a path.
         * YouTube media always use thumbUrl, while Original or svg media return the source file
         * itself without copying it. Any other case writes a new resized file into the upload temp
         * directory, or returns null after a toast if reading or decoding fails.
         */
        fun getRightlySizedImgFromAssetWithFilename(context: Context, photo: Media, resizingLogic: PhotoResizingLogic, filename: String): File? {
            if (photo.type == Media.typeYouTubeVideo) {
                val url = photo.thumbUrl

                return if (url?.startsWith("file:") == true) File(URL(url).toURI()) else File(url!!)
            }

            return if (resizingLogic == PhotoResizingLogic.Original || photo.confirmedExtension == "svg") {
                val url = photo.fileUrl

                if (url?.startsWith("file:") == true) File(URL(url).toURI()) else File(photo.fileUrl!!)
            } else {
                val options = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.ARGB_8888
                }

                val u = photo.fileUrl

                val url = if (u?.startsWith("file:") == true) URL(u) else File(photo.fileUrl!!).toURI().toURL()
                try {
                    url.openStream().use { inputStream ->
                        var bitmap = try {
                            BitmapFactory.decodeStream(inputStream)
                        } catch (t: Throwable) {
                            AppLogger.logInfo("Uploader: Failed to get file")
                            AppLogger.logVerbose("PROBABLY AN OUT OF MEMORY ERROR CAUGHT \u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014-")
                            AppLogger.logError(Exception("Failed to get image file, exc following, ${photo.size}", t))
                            postToUiThread {
                                // An ErrnoException opens the contact-error dialog when an
                                // activity can be found, and otherwise falls back to a toast.
                                if (t is ErrnoException) {
                                    ResourceHelper.getActivity(context)?.let {
                                        it.showContactErrorDialog("editor_error", t)
                                    } ?: context.toastCantProcessRequest()
                                } else {
                                    context.iToastRes(R.string.the_selected_file_seems_to_be_missing)
                                }
                            }
                            return null
                        }

                        // The else branch cannot be reached because Original returned earlier. For
                        // Base64Thumb, a 1080×2400 phone screen gives min(1024, 2400) = 1024.
                        val maxSide = when (resizingLogic) {
                            PhotoResizingLogic.Editor -> 2048f
                            PhotoResizingLogic.Base64Thumb -> max(
                                ResourceHelper.displayMetrics().widthPixels,
                                ResourceHelper.displayMetrics().heightPixels
                            ).toFloat().let {
                                if (ResourceHelper.getBool(R.bool.is_tablet))
                                    min(1280f, it)
                                else
                                    min(1024f, it)
                            }
                            else -> throw IllegalStateException("Impossible, already handled above")
                        }

                        val rotatedPortrait = photo.orientation == 90 || photo.orientation == 270
                        // FILL first scales the shorter side to maxSide, then FIT caps the longer
                        // side at twice maxSide. For Editor with a 4000×3000 photo, FILL gives
                        // 2730.7×2048, which is already within 4096. A 10000×1000 panorama gives
                        // 20480×2048, then 4096×409.6.
                        val outputSize = scaleSize(
                            maxSide * 2,
                            scaleSize(maxSide, photo.size, Aspect.FILL), Aspect.FIT
                        )

                        // FILL can enlarge an image. For example, 3000×1000 becomes 6144×2048 and
                        // then 4096×1365; since 4096 is larger than 3000, the original size is
                        // kept.
                        if (outputSize.width > photo.size.width || outputSize.height > photo.size.height) {
                            outputSize.width = photo.size.width
                            outputSize.height = photo.size.height
                        }

                        // For 90 and 270 degree orientations the width and height arguments are
                        // swapped, and the resize runs even when the size is unchanged.
                        if (outputSize != photo.size || rotatedPortrait) {
                            bitmap = if (rotatedPortrait)
                                bitmap.resizeBitmap(outputSize.height.toInt(), outputSize.width.toInt())
                            else
                                bitmap.resizeBitmap(outputSize.width.toInt(), outputSize.height.toInt())
                        }

                        // Rotation and flipping are applied after resizing, so they work on the
                        // smaller bitmap.
                        if (photo.orientation != 0 || photo.flippedHorizontally || photo.flippedVertically)
                            bitmap = rotateBitmap(bitmap, photo.orientation, photo.flippedHorizontally, photo.flippedVertically)

                        // Returns null when no temp directory is available. The bitmap is recycled
                        // in both cases, after saving with the value 80 passed to saveBitmap.
                        val file = getUploadTempFile()?.let { saveBitmap(bitmap, filename, it, 80) }
                        bitmap.recycle()
                        return file
                    } // .use closes inputStream
                } catch (e: Exception) {
                    AppLogger.logInfo("Uploader: Failed to get file")
                    AppLogger.logVerbose("PROBABLY AN OUT OF MEMORY ERROR CAUGHT \u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014-")
                    AppLogger.logError(Exception("Failed to get image file, exc following, ${photo.size}", e))
                    postToUiThread {
                        context.iToastRes(R.string.the_selected_file_seems_to_be_missing)
                    }
                    null
                }
            }
        }

        /**
         * Returns the given size instance unchanged when both sides fit within maxSide. Otherwise
         * it scales both sides by the same factor: the smaller of the two ratios for FIT, the
         * larger for FILL. Both orientation branches compute the same result.
         */
        fun scaleSize(maxSide: Float, size: Size, aspect: Aspect) =
            if (size.width >= size.height) {
                if (size.width <= maxSide && size.height <= maxSide)
                    size
                else {
                    val scaleFactors = listOf(
                        maxSide / size.width,
                        maxSide / size.height
                    )

                    val scale = when (aspect) {
                        Aspect.FIT -> min(scaleFactors[0], scaleFactors[1])
                        Aspect.FILL -> max(scaleFactors[0], scaleFactors[1])
                    }

                    val scaledSize = Size(size.width * scale, size.height * scale)

                    scaledSize
                }
            } else {
                if (size.height <= maxSide && size.width <= maxSide)
                    size
                else {
                    val scaleFactors = listOf(
                        maxSide / size.width,
                        maxSide / size.height
                    )

                    val scale = when (aspect) {
                        Aspect.FIT -> min(scaleFactors[0], scaleFactors[1])
                        Aspect.FILL -> max(scaleFactors[0], scaleFactors[1])
                    }

                    val scaledSize = Size(size.width * scale, size.height * scale)

                    scaledSize
                }
            }

        /**
         * FIT keeps both sides within maxSide; FILL makes the shorter side equal maxSide.
         */
        enum class Aspect {
            FIT,
            FILL
        }
    }
}
