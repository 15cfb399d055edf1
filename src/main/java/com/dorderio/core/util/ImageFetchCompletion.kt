/*
 * Runs the background half of an image fetch and builds the callback that finishes it on the UI
 * thread. fetchImageTask returns a block for an Anko async context. That block records whether
 * storage-read permission is granted. It then decodes either the picked URI or, when the intent
 * has no data, the captured image. The outcome is wrapped in an ImageFetchCompletion, or in an
 * ImageFetchFailure when the activity is gone or anything throws. The chosen callback runs with
 * the activity through uiThread.
 */
package com.dorderio.core.util

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import androidx.core.content.PermissionChecker
import com.dorderio.invitations.R
import java.lang.ref.WeakReference
import kotlin.jvm.internal.Ref
import app.core.logThrowable
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * The background part of ImageProvider.fetchImage: decodes the picked (or captured) image, then
 * hands the result to the activity on the UI thread. Any failure delivers null, see
 * [ImageFetchFailure].
 */
internal fun fetchImageTask(
    intent: Intent?,
    progressRef: WeakReference<Dialog>,
    action: (ImageProvider.Companion.ImageInfo?) -> Unit
): AnkoAsyncContext<Activity>.() -> Unit = {
    val result: (Activity) -> Unit = try {
        // The async context holds the activity only weakly, and null here means it was cleared, so
        // no decode is attempted.
        val context = weakRef.get()?.applicationContext
        if (context == null) ImageFetchFailure(progressRef, action)
        else {
            val uri = intent?.data
            val permissionError = Ref.BooleanRef()
            // A missing permission does not stop the decode; it is only recorded so the completion
            // can ask for it afterwards.
            if (PackageManager.PERMISSION_GRANTED != PermissionChecker.checkCallingOrSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                permissionError.element = true
            }
            val image = uri?.let {
                ImageProvider.loadImageInfo(it, context)
            } ?: run {
                ImageProvider.loadCapturedImage(context, intent)
            }

            ImageFetchCompletion(progressRef, permissionError, action, image)
        }
    } catch (t: Throwable) {
        logThrowable(6, t)
        ImageFetchFailure(progressRef, action)
    }
    uiThread { result(it) }
}

class ImageFetchCompletion(
    private val progressRef: WeakReference<Dialog>,
    private val permissionError: Ref.BooleanRef,
    private val action: (ImageProvider.Companion.ImageInfo?) -> Unit,
    private val image: ImageProvider.Companion.ImageInfo?
) : (Activity) -> Unit {

    override fun invoke(activity: Activity) {
        progressRef.get()?.dismissSafely()

        if (!permissionError.element) {
            action(image)
        } else {
            // Choosing OK requests the permission without calling action; only cancel delivers the
            // image decoded so far, which may be null.
            activity.alertCompat(R.string.image_requires_storage_permission) {
                positiveButton(android.R.string.ok) { _ ->
                    activity.requestPerms(0, Manifest.permission.READ_EXTERNAL_STORAGE)
                }
                negativeButton(android.R.string.cancel) {
                    action(image)
                }
            }.showCompat()
        }
    }
}
