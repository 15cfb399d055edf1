/*
 * Fades the image in only when it came from cache after an immediate load; otherwise does nothing.
 */
package com.dorderio.app.fragments

import android.widget.ImageView
import com.dorderio.core.base.fadeIn

internal object ProfileImageFadeCallback : (ImageView, Boolean) -> Unit {
    override fun invoke(imageView: ImageView, isFromCacheAfterImmediateLoad: Boolean) {
        if (isFromCacheAfterImmediateLoad)
            imageView.fadeIn()
    }
}
