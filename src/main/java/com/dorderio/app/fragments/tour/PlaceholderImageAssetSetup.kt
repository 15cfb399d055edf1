/*
 * Base for placeholder asset setups whose assets are images picked or uploaded through the photo
 * picker. Changing an asset opens PhotoPickerActivity, and the outcome comes back as events to
 * onEventMainThread. A selected media item is either uploaded with EditorUploader or, when it is
 * not uploadable, posted straight back as an uploaded event. Upload events drive progressView and
 * progressBar and end in the subclass's onMediaUploaded. Media events are acted on only when their
 * flow equals mediaPickingFlow and their data equals brandKitContext, so setups with other flows
 * or contexts ignore each other's events.
 */
package com.dorderio.app.fragments.tour

import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import app.model.BrandKitItem
import com.dorderio.app.activity.MediaPickingFlow
import com.dorderio.app.activity.PhotoPickerActivity
import com.dorderio.app.model.Event
import com.dorderio.app.model.Media
import com.dorderio.app.network.EditorUploader
import com.dorderio.core.base.runAfterDelay
import org.jetbrains.anko.internals.AnkoInternals

abstract class PlaceholderImageAssetSetup<T : BrandKitItem>(
    backupAssets: List<String>?,
    vararg items: Pair<String, Int>
) : PlaceholderAssetSetup<T>(backupAssets, *items) {
    abstract val mediaPickingFlow: MediaPickingFlow

    abstract override val progressView: View?

    abstract val progressBar: ProgressBar?

    abstract fun onMediaUploaded(media: Media)

    override fun onAssetChanged(vg: ViewGroup, key: String, item: T?) {
        // The picker gets the flow by name, the context by ordinal and the item's type, which is
        // null when no item exists yet.
        startActivity(activity?.let {
            AnkoInternals.createIntent(
                it,
                PhotoPickerActivity::class.java,
                "argMediaPickingFlow" to mediaPickingFlow.name,
                "argBrandKitContext" to brandKitContext.ordinal,
                "item" to item?.type
            )
        })
    }

    @Suppress("UNCHECKED_CAST")
    fun onEventMainThread(event: Event) {
        when (event.command) {
            "cmdBrandKitElementSelected" -> {
                (event.data as? BrandKitItem)?.let { item ->
                    updateOrAdd(item as T, editedKey)
                }
            }
            "cmdPhotoUploadProgressUpdate" ->
                if (event.flow == mediaPickingFlow && event.data == brandKitContext) {
                    progressView?.visibility = View.VISIBLE
                    val progress = event.number

                    // A progress of zero or below only shows the progress view and leaves the bar
                    // as it is.
                    if (progress > 0) {
                        // At 100 the bar is set to 100 first and turns indeterminate after a 10 ms
                        // delay, while cmdPhotoUploaded is still awaited; a later value such as 40
                        // switches it back to determinate before setting 40.
                        if (progress == 100) {
                            runAfterDelay(10L) {
                                progressBar?.isIndeterminate = true
                            }
                        } else if (progressBar?.isIndeterminate == true) {
                            progressBar?.isIndeterminate = false
                        }

                        progressBar?.progress = progress
                    }
                }
            "cmdPhotoUploaded" ->
                if (event.flow == mediaPickingFlow && event.data == brandKitContext) {
                    progressView?.visibility = View.GONE
                    onMediaUploaded(event.media!!)
                }
            "cmdMediaSelected" ->
                if (event.flow == mediaPickingFlow && event.data == brandKitContext) {
                    progressView?.visibility = View.VISIBLE
                    progressBar?.isIndeterminate = true
                    // The non-null assertion throws if a media-selected event arrives without
                    // media.
                    val media = event.media!!

                    if (media.isUploadable)
                        // The `activity ?: return` argument ends the handler when the fragment is
                        // detached, which leaves the progress view visible and indeterminate.
                        EditorUploader(
                            activity ?: return,
                            listOf(media),
                            EditorUploader.PhotoResizingLogic.Original,
                            null,
                            event.flow!!,
                            brandKitContext
                        ).startUploads()
                    else {
                        // Non-uploadable SVG URLs are marked with an explicit extension, matched
                        // regardless of case, for example "logo.SVG".
                        if (media.url?.endsWith(".svg", ignoreCase = true) == true)
                            media.confirmedExtension = "svg"

                        // The re-posted event carries the same flow and brandKitContext, so it
                        // passes the cmdPhotoUploaded filter like a real upload.
                        Event("cmdPhotoUploaded", data = brandKitContext, media = media, flow = event.flow).post(0)
                    }
                }
            "cmdPhotoUploadCancelled" ->
                if (event.flow == mediaPickingFlow && event.data == brandKitContext)
                    progressView?.visibility = View.GONE
        }
    }
}
