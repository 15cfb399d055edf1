/*
 * Orders font families by family name with compareValues, sorting toFontFamilies' result.
 */
package com.dorderio.app.fragments.library

import java.util.Comparator
import app.model.FontFamily

class FontNameComparator : Comparator<FontFamily> {
    override fun compare(o1: FontFamily, o2: FontFamily) = compareValues(o1.family, o2.family)
}
