/*
 * Renders a captured page preview to a JPEG in the cache and records where it went. The task
 * compresses the bitmap on a background thread and then frees it. It stores the current page
 * number paired with the file URI string in the activity's pendingPageResult. Only after that does
 * it run the callback on the UI thread, so the callback always sees the new result.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import app.display.ResourceHelper
import app.core.toUri
import app.model.Page
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread
import java.io.File

internal class DesignPreviewCacheTask(private val page: Page, private val activity: DesignEditorActivity, private val canvasBitmap: Bitmap,
                                      private val andDo: () -> Unit)
    : Function1<AnkoAsyncContext<DesignEditorActivity>, Unit> {
    override fun invoke(async: AnkoAsyncContext<DesignEditorActivity>) {
        async.run {
            // All previews share one folder under the cache directory, which is created on demand.
            val dest = File(ResourceHelper.cacheDirectory, "svgCache").apply { mkdirs() }
            // The name is keyed by page id, so a newer preview of the same page overwrites the
            // older file.
            val fileName = "${page.id}.jpg"
            val imageFile = File(dest, fileName)

            imageFile.outputStream().use {
                canvasBitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
                // The bitmap is recycled straight after compression; nothing may use it after this
                // task runs.
                canvasBitmap.recycle()
            }

            // The page number is read from the activity now, not taken from the page passed in, so
            // it reflects the page current at completion time.
            val currentPage = activity.currentPage
            val pendingPageUri = imageFile.toUri()

            activity.pendingPageResult = currentPage to pendingPageUri.toString()

            uiThread {
                andDo()
            }
        }
    }
}
