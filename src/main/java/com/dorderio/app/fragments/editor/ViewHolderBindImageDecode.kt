/*
 * Runs in the background to turn a base64 thumbnail string into a bitmap, save it as a PNG file,
 * then update the holder on the UI thread. Both the success and the failure path re-check the
 * adapter position, so a holder recycled for another row meanwhile is left untouched.
 */
package com.dorderio.app.fragments.editor

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.dorderio.app.model.EditorElement
import kotlin.jvm.internal.Lambda
import app.core.AppLogger
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.File

internal class ViewHolderBindImageDecode(private val thumbnail: String, private val thumbFile: File, private val item: EditorElement, private val position: Int) : Lambda<Unit>(1), (AnkoAsyncContext<Layers.ViewHolder>) -> Unit {
    override fun invoke(ac: AnkoAsyncContext<Layers.ViewHolder>) {
        var bitmap: Bitmap? = null
        var error: Throwable? = null

        try {
            // Keeps only the text after the first comma, as in a data URI header; with no comma,
            // indexOf gives -1, so the whole string is used.
            val base64 = thumbnail.substring(thumbnail.indexOf(',') + 1)
            AppLogger.logVerbose("base64 substring: $base64")

            // Invalid base64 makes decode throw, which lands in the catch below.
            val decodedString = Base64.decode(base64, Base64.DEFAULT)
            // decodeByteArray returns null for bytes it cannot read as an image, which skips the
            // file write and leads to the placeholder branch.
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)

            bitmap?.let { bitmap ->
                thumbFile.outputStream().use {
                    // A failed compress deletes the file, so the exists check below fails and the
                    // placeholder is shown.
                    if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, it))
                        item.thumbUrl = "<data>"
                    else
                        thumbFile.delete()
                }
            }

            ac.uiThread {
                if (position == it.adapterPosition) {
                    if (bitmap != null && thumbFile.exists())
                        it.showThumbnail(position, item, thumbFile)
                    else {
                        item.thumbUrl = "failed"
                        it.showImagePlaceholder(position, item)
                    }
                }
            }
        } catch (e: Throwable) {
            AppLogger.logThrowable(3, e)
            error = e
        }

        // Only reached through a failure while decoding, saving or posting the thumbnail
        if (error != null) {
            ac.uiThread {
                if (position == it.adapterPosition) {
                    // Strings starting with data: get the failed marker and the placeholder;
                    // anything else just clears the image and resets its alpha.
                    if (thumbnail.startsWith("data:")) {
                        item.thumbUrl = "failed"
                        it.showImagePlaceholder(position, item)
                    } else {
                        it.imageView.alpha = 1f
                        it.imageView.setImageDrawable(null)
                    }
                }
            }
        }
    }
}
