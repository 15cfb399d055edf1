/*
 * Predicate that accepts a format when its width-to-height ratio, after both sides are converted
 * through inches into the given unit at dpi, lies within ratioTolerance of the target size's
 * ratio.
 */
package com.dorderio.app.utilities

import com.dorderio.app.model.Size
import app.model.Format

class SizeRatioMatcher(
    private val dpi: Float,
    private val unit: String,
    private val size: Size,
    private val ratioTolerance: Float
) : (Format) -> Boolean {
    override fun invoke(format: Format): Boolean {
        val width = format.width.convertToInches(format.unit!!, dpi).convertFromInches(unit, dpi)
        val height = format.height.convertToInches(format.unit!!, dpi).convertFromInches(unit, dpi)

        return kotlin.math.abs(size.width / size.height - width / height) < ratioTolerance
    }
}
