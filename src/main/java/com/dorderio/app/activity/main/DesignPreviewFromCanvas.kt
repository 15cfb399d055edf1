/*
 * Captures the editor's web view into a bitmap and crops it to the page's aspect ratio. It then
 * hands the crop to DesignPreviewCacheTask for writing in the background. Any failure along the
 * way is logged, clears pendingPageResult and still runs the callback, so callers always get
 * control back.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.Canvas
import com.dorderio.app.model.Size
import com.dorderio.app.utilities.fitSize
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.invitations.R
import app.display.ResourceHelper
import app.core.logThrowable
import kotlinx.android.synthetic.main.activity_design_editor.webView

internal class DesignPreviewFromCanvas(private val activity: DesignEditorActivity, private val andDo: () -> Unit) :
        Function0<Unit> {
    override fun invoke() {
        Result.runCatching {
            // currentPage is 1-based, hence the minus one; a missing project, pages list or index
            // throws and goes to the failure path.
            val page = activity.project!!.pages!![activity.currentPage - 1]
            // Falls back to 1x1 when the web view is absent, so createBitmap never gets zero
            // dimensions.
            val canvasBitmap = Bitmap.createBitmap(activity.webView?.width ?: 1,
                    activity.webView?.height ?: 1, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(canvasBitmap)
            canvas.drawColor(ResourceHelper.getColor(activity, R.color.editor_background))
            activity.webView?.draw(canvas)

            val thumbSize = fitSize(Size(page.width, page.height), Size(canvasBitmap.width, canvasBitmap.height))
            // Centres the crop: for a 1080x1920 capture fitted to a 1080x1080 thumb, xStart = 0
            // and yStart = (1920 - 1080) / 2 = 420.
            canvasBitmap.width.minus(thumbSize.width).div(2f).toInt().let { xStart ->
                canvasBitmap.height.minus(thumbSize.height).div(2f).toInt().let { yStart ->
                    Bitmap.createBitmap(canvasBitmap, xStart, yStart, thumbSize.width.toInt(), thumbSize.height.toInt())
                }.let { thumbnail ->
                    if (thumbnail != canvasBitmap)
                        // The full capture is freed only when the crop is a separate bitmap,
                        // because the cache task still has to compress whichever bitmap it
                        // receives.
                        canvasBitmap.recycle()

                    activity.doAsyncLogged(DesignPreviewCacheTask(page, activity, thumbnail, andDo))
                }
            }
        }.onFailure { e ->
            logThrowable(5, e)
        }.onFailure {
            // This second failure handler runs after the logging one and makes sure no stale
            // preview result stays behind.
            activity.pendingPageResult = null
            andDo()
        }
    }
}
