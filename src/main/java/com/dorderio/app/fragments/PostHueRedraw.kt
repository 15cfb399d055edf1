/*
 * Regenerates the hue picker bitmap later, doing nothing once the picker's view is gone.
 */
package com.dorderio.app.fragments

import com.dorderio.invitations.R
import com.azeesoft.lib.colorpicker.HuePicker

class PostHueRedraw(private val picker: CustomColorPicker) : Function0<Unit> {
    override fun invoke() {
        (picker.findViewCached(R.id.huePicker) as HuePicker?)?.generateHueBitmap()
    }
}
