/*
 * Parses typed duration text as a plain integer and returns it reformatted, or null when it does
 * not parse.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.util.parseIntegerPlain
import app.display.formatInt

internal object DurationInputParser : (String) -> String? {
    override fun invoke(input: String): String? =
        input.parseIntegerPlain()?.let { it.formatInt }
}
