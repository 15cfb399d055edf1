/*
 * Completes the folder part of a logo load. It marks folders as loaded and sets the shared error
 * flag on failure. Then it asks the holder to check all the shared flags together.
 */
package com.dorderio.app.fragments.library

import kotlin.jvm.internal.Ref
import app.model.BrandKitItem

internal class LogoLoadCallback(
    private val error: Ref.BooleanRef,
    private val foldersLoaded: Ref.BooleanRef,
    private val logosLoaded: Ref.BooleanRef,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.LogosOrIconsViewHolder,
    private val assets: MutableMap<String, Any?>,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : (Boolean) -> Unit {
    override fun invoke(success: Boolean) {
        // The error flag is only ever set here, so one failure stays visible to every callback
        // that shares the ref.
        if (!success) error.element = true
        foldersLoaded.element = true
        holder.checkLoaded(foldersLoaded, logosLoaded, assets, error, placeholders)
    }
}
