/*
 * Counterpart of OnColorsLoaded for the content half. A failure sets the shared error flag,
 * contentLoaded is set either way, and the same completion check runs.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import kotlin.jvm.internal.Ref

internal class OnContentLoaded(
    private val error: Ref.BooleanRef,
    private val contentLoaded: Ref.BooleanRef,
    private val colorsLoaded: Ref.BooleanRef,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val key: String,
    private val color: Int
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        if (!success)
            error.element = true

        // This is set even on failure, so a failed load still counts as finished.
        contentLoaded.element = true

        BrandKitElementsWithPlaceholders.checkLoadingCompletion(contentLoaded, colorsLoaded, error, placeholders, key, color)
    }
}
