package com.dorderio.app.fragments

import app.dialogs.ViewIds
import com.azeesoft.lib.colorpicker.HuePicker

/**
 * Runs on a delay; if the view is gone, the lookup returns null and nothing is redrawn.
 */
class PostHueRedraw(private val picker: CustomColorPicker) : Function0<Unit> {
    override fun invoke() {
        (picker.findViewCached(ViewIds.huePicker) as HuePicker?)?.b()
    }
}
