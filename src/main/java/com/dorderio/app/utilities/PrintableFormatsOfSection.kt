package com.dorderio.app.utilities

import app.model.Format2
import app.model.FormatSection

/**
 * Lazily yields only the printable formats of a section.
 */
object PrintableFormatsOfSection : (FormatSection) -> Sequence<Format2> {

    override fun invoke(category: FormatSection): Sequence<Format2> =
        category.formats.asSequence().filter(IsPrintableFormat)
}
