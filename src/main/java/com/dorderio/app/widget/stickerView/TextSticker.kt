package com.dorderio.app.widget.stickerView

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.dorderio.app.model.TextSettings
import kotlin.math.ceil

/**
 * A text item of the [StickerView], laid out with its [textSettings]; call [buildLayout] after
 * changing the text, the settings or the typeface.
 */
class TextSticker(@JvmField val textSettings: TextSettings, @JvmField var text: String, @JvmField var fillColor: String? = null) : Sticker() {

    val settings: TextSettings get() = textSettings

    var typeface: Typeface? = null

    val paint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)

    private var layout: StaticLayout? = null

    init {
        buildLayout()
    }

    fun buildLayout() {
        paint.textSize = textSettings.fontSize.coerceAtLeast(1f)
        paint.typeface = typeface
        paint.isUnderlineText = textSettings.underline
        paint.isFakeBoldText = textSettings.bold && typeface?.isBold != true
        paint.textSkewX = if (textSettings.italic && typeface?.isItalic != true) -0.25f else 0f
        paint.color = fillColor?.let { runCatching { Color.parseColor(it) }.getOrNull() } ?: Color.BLACK
        paint.alpha = alpha

        val content = if (textSettings.allCaps) text.uppercase() else text
        val lineWidth = content.split('\n').maxOfOrNull { paint.measureText(it) } ?: 0f
        val alignment = when (textSettings.alignment) {
            TextSettings.Alignment.center -> Layout.Alignment.ALIGN_CENTER
            TextSettings.Alignment.right -> Layout.Alignment.ALIGN_OPPOSITE
            else -> Layout.Alignment.ALIGN_NORMAL
        }

        layout = StaticLayout.Builder.obtain(content, 0, content.length, paint, ceil(lineWidth).toInt().coerceAtLeast(1))
            .setAlignment(alignment)
            .setLineSpacing(textSettings.lineSpacing, 1f)
            .build()
        width = layout!!.width
        height = layout!!.height
    }

    override fun setAlpha(alpha: Int) {
        super.setAlpha(alpha)
        paint.alpha = alpha
    }

    override fun draw(canvas: Canvas) {
        val layout = layout ?: return
        canvas.save()
        canvas.concat(matrix)
        layout.draw(canvas)
        canvas.restore()
    }
}
