/*
 * Callback that accepts a boolean value and does nothing with it.
 */
package com.dorderio.app.utilities

internal object PreloadFontsSecond : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
    }
}
