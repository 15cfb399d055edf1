package com.dorderio.app.utilities

import entities.Format

/**
 * Predicate used to filter sections down to formats with isPrintable set.
 */
private object IsPrintableFormat : (Format) -> Boolean {

    override fun invoke(format: Format): Boolean =
        format.isPrintable

}
