/*
 * Scans SVG text for color styling and writes a summary onto a drawable sticker, then runs an
 * optional further modifier. Three regex passes over brace-delimited style rules, embedded style
 * attributes and element attributes feed one shared collector. The collector appends a VectorFill
 * per match, records stroke colors and keeps the thinnest stroke width. The resulting fills decide
 * whether the sticker is treated as a single-color shape or as a multi-fill image with a dominant
 * color and stroke.
 */
package com.dorderio.app.activity.main

import android.graphics.Color
import app.display.ResourceHelper
import com.dorderio.app.widget.stickerView.DrawableSticker
import com.dorderio.core.util.parseDoubleLocalized
import app.util.BridgeUtils
import com.dorderio.core.util.toAlphaInt
import org.jetbrains.anko.AnkoAsyncContext
import app.display.NamedColors
import java.util.regex.Matcher
import kotlin.jvm.internal.Ref

internal class SvgStickerStyleApplier(val svg: String, val modify: ((DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean)?, val activity: StickerViewEditorActivity) : (DrawableSticker, AnkoAsyncContext<StickerViewEditorActivity>) -> Boolean {
    override fun invoke(s: DrawableSticker, state: AnkoAsyncContext<StickerViewEditorActivity>): Boolean {
        val fills = mutableListOf<DrawableSticker.VectorFill>()
        val strokeColors = mutableListOf<String>()
        // Starts at Float.MAX_VALUE so the first stroke width found replaces it.
        val strokeWidth = Ref.FloatRef().apply { element = Float.MAX_VALUE }
        // Running match counter shared by all three passes; uncolored matches use it as their fill
        // index.
        val index = Ref.IntRef()

        with (StickerViewEditorActivity.SVG_STYLE_PATTERN.matcher(svg)) {
            collectSvgStyles(this, activity, index, fills, strokeColors, strokeWidth, "{", "}", ';', ':', null, ';')
        }

        with (StickerViewEditorActivity.SVG_EMBEDDED_STYLE_PATTERN.matcher(svg)) {
            collectSvgStyles(this, activity, index, fills, strokeColors, strokeWidth, "style='", "'", ';', ':', null, ';')
        }

        with (StickerViewEditorActivity.SVG_BLOCK_PATTERN.matcher(svg)) {
            collectSvgStyles(this, activity, index, fills, strokeColors, strokeWidth, "<",  "/>", ' ', '=', '\'', '\'')
        }

        // Non-null only when every fill has index 0, e.g. red, red gives indexes 0, 0 (single),
        // while red, blue gives 0, 1 (not single); no fills gives null.
        val singleFill = fills.maxByOrNull { it.index }?.takeIf { it.index == 0 }

        if (singleFill != null) {
            val fill = fills.last()
            s.fills = null
            // For a fill with opacity, alpha comes from opacity*255 and is formatted as #AARRGGBB;
            // masking to 32 bits keeps a negative int from printing as more than eight hex digits.
            s.svgString = if (fill.originalOpacity != null) ResourceHelper.parseColor(fill.color)?.let { String.format("#%08X", 0xFFFFFFFF and BridgeUtils.withAlpha(it, (fill.originalOpacity * 255).toAlphaInt()).toLong()) } else fill.color
            // A stroke opacity means a stroke width was recorded, so strokeColors is non-empty
            // here; svgOpacity carries the thinnest stroke width.
            s.svgColor = if (fill.originalStrokeOpacity != null) strokeColors.last() else null
            s.svgOpacity = if (fill.originalStrokeOpacity != null) strokeWidth.element else null
        } else {
            s.fills = fills.takeIf { it.isNotEmpty() }
            // The most frequent color among fills that had a color attribute; null when none did.
            s.svgString = fills.filter { it.originalOpacity != null }.groupingBy { it.color }.eachCount().maxByOrNull { it.value }?.key
            // The most common stroke color; a stroke width is set only when some stroke exists.
            val strokeColor = strokeColors.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
            s.svgColor = strokeColor
            s.svgOpacity = if (strokeColor != null) strokeWidth.element else null
        }

        // False when no modifier is given, otherwise the modifier's own result.
        return modify?.invoke(s, state) == true
    }

    companion object {
        /**
         * start and end delimit the body of each match, indicator separates declarations, name
         * separates property from value, and before/after wrap values (quotes for element
         * attributes). Call order matters because fill indexes depend on the fills already
         * collected.
         */
        fun collectSvgStyles(matcher: Matcher, activity: StickerViewEditorActivity, index: Ref.IntRef, fills: MutableList<DrawableSticker.VectorFill>, strokeColors: MutableList<String>, strokeWidth: Ref.FloatRef, start: String, end: String, indicator: Char, name: Char, before: Char?, after: Char?) {
            // Null delimiters become empty strings, so values are cut without quotes.
            val sb = before?.toString().orEmpty()
            val sa = after?.toString().orEmpty()

            while (matcher.find()) {
                // Frames the body so every property reads as indicator+property+name and ends at
                // the terminator, e.g. a match ending in {fill:red;stroke:blue} gives
                // ;fill:red;stroke:blue;.
                val style = "$indicator${matcher.group().substringAfter(start).substringBefore(end).substringBeforeLast(end.last())}$sa"

                // Takes the first COLOR_ATTRIBUTES entry found in the body, defaulting to color,
                // and pairs it with its opacity property, e.g. fill with fill-opacity.
                val (colorAttribute, opacityAttribute) = (StickerViewEditorActivity.COLOR_ATTRIBUTES.firstOrNull { style.contains("$indicator$it$name") || style.contains("$start$it$name") } ?: "color").let {
                    it to when (it) {
                        "fill" -> "fill-opacity"
                        "stop-color" -> "stop-opacity"
                        "flood-color" -> "flood-opacity"
                        else -> "opacity"
                    }
                }

                val hasColor = style.contains("$indicator$colorAttribute$name")
                val hasStroke = style.contains("${indicator}stroke$name")

                // An unparseable or missing value falls back to Color.BLACK, so a color string
                // always exists even when the match has no color.
                val color = style.substringAfter("$indicator$colorAttribute$name$sb").substringBefore(sa).let { ResourceHelper.toHexString(NamedColors.parse(it) ?: ResourceHelper.parseColorValue(it, 3) ?: Color.BLACK) }
                val opacity = if (hasColor) {
                    // A missing or unparseable opacity defaults to 1; a non-null opacity is what
                    // marks the fill as colored.
                    style.substringAfter("$indicator${opacityAttribute}$name$sb", "").substringBefore(sa).parseDoubleLocalized()?.toFloat() ?: 1f
                } else null

                val sc = style.substringAfter("${indicator}stroke$name$sb").substringBefore(sa).let { ResourceHelper.toHexString(NamedColors.parse(it) ?: ResourceHelper.parseColorValue(it, 3) ?: Color.BLACK) }
                val scOpacity = if (hasStroke) {
                    style.substringAfter("${indicator}stroke-opacity$name$sb", "").substringBefore(sa).parseDoubleLocalized()?.toFloat() ?: 1f
                } else null
                // Stroke width is read only for stroked matches and defaults to 1.
                val sw = if (scOpacity != null) {
                    style.substringAfter("${indicator}stroke-width$name$sb", "").substringBefore(sa).parseDoubleLocalized()?.toFloat() ?: 1f
                } else null

                val fi = if (opacity != null) {
                    // A colored fill reuses the index of an earlier colored fill with the same
                    // color; a new color takes one past the highest colored index, so red, blue,
                    // red gives 0, 1, 0.
                    fills.firstOrNull { it.originalOpacity != null && it.color == color }?.index ?: (fills.map { if (it.originalOpacity != null) it.index else -1 }.maxOrNull() ?: -1).inc()
                } else {
                    index.element
                }

                fills += DrawableSticker.VectorFill(fi, color, opacity, scOpacity)

                if (sw != null) {
                    // Only stroked matches add stroke colors, and strokeWidth keeps the minimum
                    // seen.
                    strokeColors += sc

                    if (sw < strokeWidth.element)
                        strokeWidth.element = sw
                }

                // Counts every match, colored or not, across all passes.
                index.element++
            }
        }
    }
}
