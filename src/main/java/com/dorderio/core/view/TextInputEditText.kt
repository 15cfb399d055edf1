package com.dorderio.core.view

import android.content.Context
import android.util.AttributeSet

/** The app's text field, the Material text input that sits inside a TextInputLayout. */
open class TextInputEditText : com.google.android.material.textfield.TextInputEditText {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
