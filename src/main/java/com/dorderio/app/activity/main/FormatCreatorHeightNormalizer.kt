/*
 * Maps a height string to the same text with its decimal separators normalized.
 */
package com.dorderio.app.activity.main

import com.dorderio.core.util.normalizeDecimalSeparators

internal object FormatCreatorHeightNormalizer : (String) -> String {
    override fun invoke(it: String) = it.normalizeDecimalSeparators()
}
