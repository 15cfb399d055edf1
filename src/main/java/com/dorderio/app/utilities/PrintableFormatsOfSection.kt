/*
 * Lazily yields the formats of a section that pass IsPrintableFormat, keeping their list order.
 */
package com.dorderio.app.utilities

import app.model.Format
import app.model.FormatSection

object PrintableFormatsOfSection : (FormatSection) -> Sequence<Format> {

    override fun invoke(category: FormatSection): Sequence<Format> =
        category.formats.asSequence().filter(IsPrintableFormat)
}
