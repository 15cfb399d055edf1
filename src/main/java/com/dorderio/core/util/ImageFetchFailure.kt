/*
 * Finishes a failed image fetch on the UI thread: it dismisses the progress dialog if it still
 * exists and passes null to action.
 */
package com.dorderio.core.util

import android.app.Activity
import android.app.Dialog
import java.lang.ref.WeakReference

class ImageFetchFailure(
    private val progressRef: WeakReference<Dialog>,
    private val action: (ImageProvider.Companion.ImageInfo?) -> Unit
) : (Activity) -> Unit {

    override fun invoke(activity: Activity) {
        progressRef.get()?.dismissSafely()
        action(null)
    }
}
