package com.dorderio.app.utilities

import app.model.Format2

/**
 * Predicate used to filter sections down to formats with isPrintable set.
 */
object IsPrintableFormat : (Format2) -> Boolean {

    override fun invoke(format: Format2): Boolean =
        format.close()

}
