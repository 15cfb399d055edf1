/*
 * Gathers the distinct colors used by the editor layers and hands them to the color display. Each
 * layer, and each of its vector shapes, adds its fill color and any visible stroke color. An
 * element with a non-empty image URL raises a shared flag instead. Without images, the list is
 * posted at once as cmdShowColors. With images, the WebView is drawn into a bitmap, and the bitmap
 * and the list go to ExtractPaletteColors through doAsyncLogged.
 */
package com.dorderio.app.activity.main

import android.graphics.Bitmap
import android.graphics.Canvas
import android.webkit.WebView
import app.core.AppLogger
import app.display.ResourceHelper
import com.dorderio.app.model.EditorElement
import com.dorderio.app.model.Event
import com.dorderio.core.util.doAsyncLogged
import com.dorderio.invitations.R
import kotlin.jvm.internal.Ref.BooleanRef

class CollectLayerColors(private val activity: DesignEditorActivity) : (List<EditorElement>) -> Unit {
    override fun invoke(layers: List<EditorElement>) {
        val imageUrlFound = BooleanRef()
        val colors = mutableListOf<Int>().apply {
            for (layer in layers) {
                collectElementColors(imageUrlFound, this, layer)
                layer.vectorShapes.orEmpty().forEach { collectElementColors(imageUrlFound, this, it) }
            }
        }

        if (imageUrlFound.element) {
            // If the WebView is not in the layout, nothing is posted on this path.
            val webView = activity.findViewById<WebView>(R.id.webView) ?: return@invoke
            // The bitmap is sized to the WebView. A failed allocation, such as zero width or
            // height or running out of memory, is logged and leaves bm null.
            val bm = try {
                Bitmap.createBitmap(webView.width, webView.height, Bitmap.Config.ARGB_8888)
            } catch (e: Throwable) {
                AppLogger.logError(e)
                null
            }
            val canvas = bm?.let { Canvas(it) }
            webView.layout(webView.left, webView.top, webView.right, webView.bottom)
            canvas?.let(webView::draw)

            val editorBackgroundColor = ResourceHelper.getViewColor(webView, R.color.editor_background)

            // When the allocation failed, no colors are posted at all.
            if (bm != null && canvas != null)
                webView.doAsyncLogged(ExtractPaletteColors(bm, colors, editorBackgroundColor))
        } else {
            Event("cmdShowColors", colors).post(0)
        }
    }

    companion object {
        /**
         * A null parse result and the value 0 (fully transparent black) are skipped, and so are
         * duplicates, so the list keeps colors in first-seen order.
         */
        private fun addColor(colors: MutableList<Int>, colorString: String) {
            ResourceHelper.parseColor(colorString).let { color ->
                if (color != null && color != 0 && !colors.contains(color))
                    colors += color
            }
        }

        fun collectElementColors(imageUrlFound: BooleanRef, colors: MutableList<Int>, layer: EditorElement) {
            (layer.fillColor)?.let {
                if (it.isNotEmpty())
                    addColor(colors, it)
            }

            // A stroke counts only when both its opacity and its width are above zero, and a
            // missing value counts as zero. For example, opacity 0.5 with width 0 is skipped, and
            // so is width 2 with no opacity.
            layer.strokeColor?.let { strokeColor ->
                if (strokeColor.isNotEmpty() && (layer.strokeOpacity ?: 0f) > 0 && (layer.strokeWidth)?.let { it > 0 } == true)
                    addColor(colors, strokeColor)
            }

            // An image URL adds no color; it only sets the flag that sends the caller down the
            // bitmap path.
            layer.url?.let {
                if (it.isNotEmpty())
                    imageUrlFound.element = true
            }
        }
    }
}
