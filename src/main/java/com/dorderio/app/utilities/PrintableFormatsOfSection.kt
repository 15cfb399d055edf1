package com.dorderio.app.utilities

import entities.Format
import app.model.FormatSection

/**
 * Lazily yields only the printable formats of a section.
 */
private object PrintableFormatsOfSection : (FormatSection) -> Sequence<Format> {

    override fun invoke(category: FormatSection): Sequence<Format> =
        category.formats.asSequence().filter(IsPrintableFormat)
}
