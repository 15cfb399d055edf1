/*
 * Material button that, once constructed, loads a configured font and rewrites colour lists still
 * on the theme accent so they use the toolbar accent or the configured accent. All three
 * constructors call applyThemeColors after the superclass has read the XML attributes, so it works
 * on the tints, ripple, stroke and text colours those attributes produced. Colours are matched by
 * RGB only, and each replaced state keeps its old alpha byte (color ushr 24). The companion's
 * state-set arrays fix the entry order of every rebuilt ColorStateList. setTextColor applies the
 * same accent swap to later single-colour calls.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.core.content.res.ResourcesCompat
import com.dorderio.core.util.ColorHelpers
import com.dorderio.core.util.colorsMatchRgb
import com.google.android.material.button.MaterialButton
import app.core.AppLogger
import app.display.ResourceHelper

open class Button : MaterialButton {
    companion object {
        val HOVERED_STATE_SET = intArrayOf(android.R.attr.state_hovered)
        private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)
        val CHECKABLE_CHECKED_ENABLED_STATE_SET = intArrayOf(android.R.attr.state_checkable, android.R.attr.state_checked, android.R.attr.state_enabled) // see this.TEXT_STATE_SETS
        private val CHECKABLE_ENABLED_STATE_SET = intArrayOf(android.R.attr.state_checkable, android.R.attr.state_enabled) // see this.TEXT_STATE_SETS
        /**
         * Order is pressed, focused, hovered, then empty. A ColorStateList returns the first
         * matching entry, so EMPTY_STATE_SET must stay last as the fallback.
         */
        val RIPPLE_STATE_SETS = arrayOf(PRESSED_STATE_SET, FOCUSED_STATE_SET, HOVERED_STATE_SET, EMPTY_STATE_SET)
        /**
         * Enabled comes before empty: enabled buttons match the first entry, and disabled ones
         * fall through to the second.
         */
        val TINT_STATE_SETS = arrayOf(ENABLED_STATE_SET, EMPTY_STATE_SET) // see this.CHECKED_STATE_SETS
        private val CHECKED_STATE_SETS = arrayOf(CHECKED_STATE_SET, EMPTY_STATE_SET)
        /**
         * Most specific first, so a checked, checkable, enabled button matches the first entry
         * before the looser ones.
         */
        private val TEXT_STATE_SETS = arrayOf(CHECKABLE_CHECKED_ENABLED_STATE_SET, CHECKABLE_ENABLED_STATE_SET, ENABLED_STATE_SET, EMPTY_STATE_SET) // see this.TINT_STATE_SETS
    }

    constructor(context: Context) : super(context) {
        applyThemeColors(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyThemeColors(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyThemeColors(context)
    }

    fun applyThemeColors(context: Context) = with(context) {
        // Picks the font resource from the style of the current typeface: bold and italic
        // together, bold, italic, or the plain button font. The plain button font is also used
        // when there is no typeface.
        val font = typeface?.let { tf ->
            if (tf.isBold && tf.isItalic) AppLogger.fontBoldItalic
            else if (tf.isBold) AppLogger.fontBold
            else if (tf.isItalic) AppLogger.fontItalic
            else AppLogger.buttonFont
        } ?: AppLogger.buttonFont

        // A font value of 0 means none is configured. Load failures are logged and treated as not
        // loaded.
        val fontLoaded = if (font != 0) {
            val loadedFont = try {
                ResourcesCompat.getFont(this@Button.context, font)
            } catch (e: Exception) {
                AppLogger.logException(Exception("Could not load font $font", e))
                null
            }
            if (loadedFont != null)
                setTypeface(loadedFont)
            loadedFont != null
        } else false

        // Fallback: keeps the current typeface but asks for it in bold.
        if (!fontLoaded)
            setTypeface(typeface, Typeface.BOLD)

        // The toolbar accent is the replacement colour. When it equals the theme accent, which is
        // the receiver of the with block below, nothing is recoloured.
        val defColors = ResourceHelper.getToolbarAccentColor(this)

        // Recolour tints that still use the theme accent
        with(ResourceHelper.getAccentColor(this)) {
            if (defColors != this) {
                val designedAccent = ResourceHelper.getConfiguredAccentColor(context)
                val bc = backgroundTintList
                var bcDefault: Int? = bc?.defaultColor

                // Filled button: the background tint default shares the accent's RGB. The tint is
                // rebuilt as enabled and default entries of the toolbar accent. For example, an
                // enabled alpha of 0xFF and a default alpha of 0x61 carry over unchanged to the
                // new colour.
                if (bc != null && bcDefault != null && colorsMatchRgb(this, bcDefault as? Int)) {
                    val contrastColor = ResourceHelper.getAccentForegroundColor(context)

                    backgroundTintList = ColorStateList(
                        /* states = */ TINT_STATE_SETS,
                        /* colors = */ intArrayOf(
                            ColorHelpers.withAlpha(defColors, bc.getColorForState(ENABLED_STATE_SET, bcDefault!!) ushr 24),
                            ColorHelpers.withAlpha(defColors, bcDefault!! ushr 24)
                        )
                    )

                    // Ripple and text are only changed when the configured accent differs from the
                    // accent foreground colour. Each is changed only if it still shows that
                    // foreground colour.
                    if (designedAccent != contrastColor) {
                        rippleColor?.let { ripple ->
                            val defaultColor = ripple.defaultColor
                            // A ripple whose default does not match the foreground colour is left
                            // as is.
                            if (!colorsMatchRgb(contrastColor, defaultColor)) return@let

                            rippleColor = ColorStateList(
                                /* states = */ RIPPLE_STATE_SETS,
                                /* colors = */ intArrayOf(
                                    ColorHelpers.withAlpha(designedAccent, ripple.getColorForState(PRESSED_STATE_SET, defaultColor) ushr 24),
                                    ColorHelpers.withAlpha(designedAccent, ripple.getColorForState(FOCUSED_STATE_SET, defaultColor) ushr 24),
                                    ColorHelpers.withAlpha(designedAccent, ripple.getColorForState(HOVERED_STATE_SET, defaultColor) ushr 24),
                                    ColorHelpers.withAlpha(designedAccent, defaultColor ushr 24)
                                )
                            )
                        }

                        val tc = textColors
                        val tcDefault = tc.defaultColor

                        if (colorsMatchRgb(contrastColor, tcDefault))
                            setTextColor(
                                ColorStateList(
                                    /* states = */ TINT_STATE_SETS,
                                    /* colors = */ intArrayOf(
                                        ColorHelpers.withAlpha(designedAccent, tc.getColorForState(ENABLED_STATE_SET, tcDefault) ushr 24),
                                        ColorHelpers.withAlpha(designedAccent, tcDefault ushr 24)
                                    )
                                )
                            )
                    }
                } else {
                    // Outlined or text button: a background tint on the accent, or fully
                    // transparent, gets a checked entry in the toolbar accent. That entry takes
                    // its alpha from the checked colour, falling back to the accent. The unchecked
                    // entry keeps the old default.
                    if (bc != null && (colorsMatchRgb(this, bcDefault) || bcDefault == Color.TRANSPARENT)) {
                        backgroundTintList = ColorStateList(
                            /* states = */ CHECKED_STATE_SETS,
                            /* colors = */ intArrayOf(
                                ColorHelpers.withAlpha(defColors, bc.getColorForState(CHECKED_STATE_SET, this) ushr 24),
                                bcDefault ?: defColors
                            )
                        )
                    }

                    val sc = strokeColor
                    var scDefault: Int? = sc?.defaultColor

                    // When the stroke's default is the accent, both the checked and the unchecked
                    // entries move to the toolbar accent.
                    if (sc != null && scDefault != null && colorsMatchRgb(this, scDefault as? Int)) {
                        strokeColor = ColorStateList(
                            /* states = */ CHECKED_STATE_SETS,
                            /* colors = */ intArrayOf(
                                ColorHelpers.withAlpha(defColors, sc.getColorForState(CHECKED_STATE_SET, scDefault!!) ushr 24),
                                ColorHelpers.withAlpha(defColors, scDefault!! ushr 24)
                            )
                        )
                    } else if (sc != null && scDefault != null && colorsMatchRgb(
                            this,
                            sc.getColorForState(CHECKED_STATE_SET, scDefault!!) as? Int
                        )
                    ) {
                        // Reached when only the checked stroke colour is the accent. That entry is
                        // recoloured and the unchecked default is kept as it was.
                        strokeColor = ColorStateList(
                            /* states = */ CHECKED_STATE_SETS,
                            /* colors = */ intArrayOf(
                                ColorHelpers.withAlpha(defColors, sc.getColorForState(CHECKED_STATE_SET, scDefault!!) ushr 24),
                                scDefault!!
                            )
                        )
                    }

                    val tc = textColors
                    val tcDefault = tc.defaultColor

                    // Text on the accent gets the two-entry enabled/default list when a stroke
                    // list exists, and the four-entry checkable list otherwise. Each entry keeps
                    // its alpha.
                    if (colorsMatchRgb(this, tcDefault))
                        setTextColor(
                            if (strokeColor != null)
                                ColorStateList(
                                    /* states = */ TINT_STATE_SETS,
                                    /* colors = */ intArrayOf(
                                        ColorHelpers.withAlpha(defColors, tc.getColorForState(ENABLED_STATE_SET, tcDefault) ushr 24),
                                        ColorHelpers.withAlpha(defColors, tcDefault ushr 24)
                                    )
                                )
                            else
                                ColorStateList(
                                    /* states = */ TEXT_STATE_SETS,
                                    /* colors = */ intArrayOf(
                                        ColorHelpers.withAlpha(defColors, tc.getColorForState(CHECKABLE_CHECKED_ENABLED_STATE_SET, tcDefault) ushr 24),
                                        ColorHelpers.withAlpha(defColors, tc.getColorForState(CHECKABLE_ENABLED_STATE_SET, tcDefault) ushr 24),
                                        ColorHelpers.withAlpha(defColors, tc.getColorForState(ENABLED_STATE_SET, tcDefault) ushr 24),
                                        ColorHelpers.withAlpha(defColors, tcDefault ushr 24)
                                    )
                                )
                        )
                }
            }
        }
    }

    /**
     * When a configured accent exists and textColor has the same RGB, the accent is applied with
     * textColor's alpha, so an alpha of 0x80 in gives the accent at 0x80. In every other case,
     * including a null context, the elvis branch passes the colour through unchanged.
     */
    override fun setTextColor(textColor: Int) {
        context?.run {
            ResourceHelper.getConfiguredAccentColorOrNull(this)
                ?.takeIf { colorsMatchRgb(it, textColor) }
                ?.let { super.setTextColor(ColorHelpers.withAlpha(it, textColor ushr 24)) }
        } ?: super.setTextColor(textColor)
    }
}
