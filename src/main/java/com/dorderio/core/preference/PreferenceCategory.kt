/*
 * Extends the AndroidX preference category so its title is shown bold, in the color given by the
 * titleColor extension, and in the app's own font. Binding lets the base class fill the holder
 * first and then restyles its title view. The font choice reads back the typeface that the bold
 * step has just set, so that step must come first.
 */
package com.dorderio.core.preference

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.PreferenceViewHolder
import com.dorderio.app.utilities.Fonts
import app.display.titleColor

open class PreferenceCategory : androidx.preference.PreferenceCategory {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet)

    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyle: Int
    ) : super(context, attributeSet, defStyle)

    constructor(
        context: Context,
        attributeSet: AttributeSet?,
        defStyle: Int,
        defStyleRes: Int
    ) : super(context, attributeSet, defStyle, defStyleRes)

    override fun onBindViewHolder(holder: PreferenceViewHolder)
    {
        super.onBindViewHolder(holder)

        // The cast throws if the bound layout has no view with the platform title id, or if that
        // view is not a TextView.
        val titleView = holder.findViewById(android.R.id.title) as TextView
        titleView.setTextColor(titleView.titleColor)
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)

        // Apply the app font in the style the title now has
        val typeface = titleView.typeface
        Fonts.applyFont(
            titleView,
            when {
                // An italic title that goes through the bold step above normally reports both
                // flags and gets BOLD_ITALIC. A null typeface falls back to REGULAR.
                typeface == null -> Fonts.REGULAR
                typeface.isBold && typeface.isItalic -> Fonts.BOLD_ITALIC
                typeface.isBold -> Fonts.BOLD
                typeface.isItalic -> Fonts.ITALIC
                else -> Fonts.REGULAR
            }
        )
    }
}
