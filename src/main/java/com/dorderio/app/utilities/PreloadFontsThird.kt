/*
 * Callback that accepts a JSON string and does nothing with it.
 */
package com.dorderio.app.utilities

internal object PreloadFontsThird : (String) -> Unit {
    override fun invoke(json: String) {
    }
}
