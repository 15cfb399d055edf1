/*
 * Predicate that treats a format as printable when matchesPrintSize is true.
 */
package com.dorderio.app.utilities

import app.model.Format

object IsPrintableFormat : (Format) -> Boolean {

    override fun invoke(format: Format): Boolean =
        format.matchesPrintSize()

}
