// Replacement for the azeesoft colour picker's scroll view (com.azeesoft.lib.colorpicker), not
// the library itself: a ScrollView that the pickers inside it hold still while they are dragged.
package com.azeesoft.lib.colorpicker

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class ColorPickerCompatScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ScrollView(context, attrs)
