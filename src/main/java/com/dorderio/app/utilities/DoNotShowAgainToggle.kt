/*
 * Checkbox listener that writes the checked state to prefs under the given key on each call.
 */
package com.dorderio.app.utilities

import app.display.putBoolean

internal class DoNotShowAgainToggle(
    private val key: String
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        prefs.putBoolean(
            key,
            checked
        )
    }
}
