package com.dorderio.app.model

import androidx.annotation.StringRes
import com.dorderio.invitations.R

/**
 * Text presets that head the text picker. textSize is the row's text size and fontSize the size of
 * the added text, both in sp.
 */
enum class StandardText(@StringRes val text: Int, val textSize: Float, val fontSize: Float) {
    HEADING(R.string.add_a_heading, 28f, 32f),
    SUBHEADING(R.string.add_a_subheading, 20f, 22f),
    BODY(R.string.add_body_text, 14f, 14f)
}
