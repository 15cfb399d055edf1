/*
 * Runs as an Anko background task that turns an incoming Intent into image info, using either the
 * captured-image loader or the URI loader. A result is passed on for media scanning, and a missing
 * one is logged unless the canceled flag is set. The progress dialog is read through a weak
 * reference; only while it is still showing is it dismissed and the callback run on the UI thread.
 */
package com.dorderio.core.util

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.provider.MediaStore
import app.core.AppLogger
import java.lang.ref.WeakReference
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class FetchImageTask(
        private val intent: Intent?,
        private val progressRef: WeakReference<Dialog?>,
        private val action: ((ImageProvider.Companion.ImageInfo?) -> Unit)?
) : (AnkoAsyncContext<Activity>) -> Unit {

    override fun invoke(item: AnkoAsyncContext<Activity>) {
        var error: Throwable? = null
        try {
            val imageResult: ImageProvider.Companion.ImageInfo?
            var canceled = false

            // The capture branch takes a null intent, a capture action, a data string contained in
            // the provider's content URI, or a bare intent with no data, stream or action.
            if (intent == null || intent.action == MediaStore.ACTION_IMAGE_CAPTURE ||  // From camera capture
                intent.dataString?.let { ImageProvider.contentUri.toString().contains(it) } == true ||
                intent.data == null && !intent.hasExtra(Intent.EXTRA_STREAM) && intent.action == null) {
                // If the activity has been collected, invoke returns at once and neither dismisses
                // the dialog nor calls back.
                imageResult = ImageProvider.loadCapturedImage(item.weakRef.get() ?: return, intent)
            } else if (intent.data != null || intent.hasExtra(Intent.EXTRA_STREAM)) // Local file or shared stream
                // When loading yields null, canceled takes the result of the read-permission
                // check.
                imageResult = intent.getIntentUri()!!.let { uri ->
                    ImageProvider.loadImageInfo(uri, item.weakRef.get() ?: return)
                }.also { if (it == null) canceled = (item.weakRef.get() ?: return).isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) }
            else
                imageResult = null

            if (imageResult != null)
                item.weakRef.get()?.let { scanMediaFile(it, imageResult.uri) }
            else if (!canceled)
                AppLogger.logError(Exception("Failed to create image from intent ${intent?.describe()}"))

            val progress = progressRef.get()
            if (progress != null && progress.isShowing)
                item.uiThread {
                    progressRef.get()?.dismiss()
                    if (!canceled) action?.invoke(imageResult)
                }
        } catch (e: Throwable) {
            error = e
            AppLogger.log(6, e)
        }

        // A thrown error still dismisses a showing dialog and calls back with null.
        error?.run {
            val progress = progressRef.get()
            if (progress != null && progress.isShowing)
                item.uiThread {
                    progressRef.get()?.dismiss()
                    action?.invoke(null)
                }
        }
    }
}
