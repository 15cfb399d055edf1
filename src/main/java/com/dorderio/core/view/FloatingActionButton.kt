/*
 * Floating action button that, once constructed, moves theme-accent colours to the toolbar accent
 * and the configured accent, as Button does. Every constructor calls applyThemeColors after the
 * superclass has read its attributes. Nothing changes unless the toolbar accent differs from the
 * theme accent and the enabled background tint has the accent's RGB. The ripple and icon tint are
 * then recoloured only if they still show the accent foreground colour and that colour differs
 * from the view's configured accent. Alphas are preserved by carrying over each state's top byte.
 */
package com.dorderio.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.ImageButton
import com.dorderio.core.util.ColorHelpers
import com.dorderio.core.util.colorsMatchRgb
import app.core.AppLogger
import app.display.ResourceHelper

open class FloatingActionButton : com.google.android.material.floatingactionbutton.FloatingActionButton {
    constructor(context: Context) : super(context) {
        applyThemeColors(context)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyThemeColors(context)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyThemeColors(context)
    }

    fun applyThemeColors(context: Context) {
        val defColors = ResourceHelper.getToolbarAccentColor(context)

        ResourceHelper.getAccentColor(context).let { designedAccent ->
            if (defColors != designedAccent) {
                val bc = backgroundTintList
                // Reads the enabled-state colour, with 0 when no state matches, rather than the
                // default colour.
                val bcDefault: Int? = bc?.getColorForState(ImageButton.ENABLED_STATE_SET, 0)

                if (bc != null && bcDefault != null && colorsMatchRgb(designedAccent, bcDefault)) {
                    val contrastColor = ResourceHelper.getAccentForegroundColor(context)

                    // Two entries in Button.TINT_STATE_SETS order, both in the toolbar accent: the
                    // first with the enabled colour's alpha, the second with the default colour's
                    // alpha.
                    backgroundTintList = ColorStateList(
                        /* states = */ Button.TINT_STATE_SETS,
                        /* colors = */ intArrayOf(
                            ColorHelpers.withAlpha(defColors, bc.getColorForState(ImageButton.ENABLED_STATE_SET, bcDefault) ushr 24),
                            ColorHelpers.withAlpha(defColors, bc.defaultColor ushr 24)
                        )
                    )

                    // Shadows the outer designedAccent. From here on the target is the view's
                    // configured accent, not the theme accent.
                    val designedAccent = ResourceHelper.getViewConfiguredAccentColor(this)

                    if (designedAccent != contrastColor) {
                        // The ripple's enabled-state colour decides whether the ripple is
                        // replaced. Its four new entries follow the order of
                        // Button.RIPPLE_STATE_SETS.
                        rippleColorStateList?.let { ripple ->
                            ripple.getColorForState(ImageButton.ENABLED_STATE_SET, 0)?.let { defaultColor ->
                                if (colorsMatchRgb(contrastColor, defaultColor))
                                    setRippleColor(
                                        ColorStateList(
                                            /* states = */ Button.RIPPLE_STATE_SETS,
                                            /* colors = */ intArrayOf(
                                                ColorHelpers.withAlpha(designedAccent, ripple.getColorForState(ImageButton.PRESSED_STATE_SET, defaultColor) ushr 24),
                                                ColorHelpers.withAlpha(designedAccent, ripple.getColorForState(ImageButton.FOCUSED_STATE_SET, defaultColor) ushr 24),
                                                ColorHelpers.withAlpha(designedAccent, ripple.getColorForState(Button.HOVERED_STATE_SET, defaultColor) ushr 24),
                                                ColorHelpers.withAlpha(designedAccent, ripple.defaultColor ushr 24)
                                            )
                                        )
                                    )
                            }
                        }

                        // The icon tint is replaced by a single colour: the configured accent with
                        // the enabled tint's alpha, passed to AppLogger.setImageTint.
                        imageTintList?.let { ic ->
                            ic.getColorForState(ImageButton.ENABLED_STATE_SET, 0)?.let { defaultColor ->
                                if (!colorsMatchRgb(contrastColor, defaultColor)) return@let

                                val designedAccent = ResourceHelper.getViewConfiguredAccentColor(this)

                                AppLogger.setImageTint(this, ColorHelpers.withAlpha(designedAccent, defaultColor ushr 24))
                            }
                        }
                    }
                }
            }
        }
    }
}
