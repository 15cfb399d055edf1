/*
 * Yields a DesignTemplate's format, or null for any other size holder.
 */
package com.dorderio.app.fragments

import app.model.DesignTemplate
import app.model.SizeHolder

internal object AspectRatioCallback : (SizeHolder) -> Long? {
    override fun invoke(item: SizeHolder): Long? = (item as? DesignTemplate)?.format
}
