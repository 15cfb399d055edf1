/*
 * Runs when a palette deletion is confirmed: it shows loading on the holder, logs an analytics
 * event and sends a DELETE request for the path endpoint/assetId.
 */
package com.dorderio.app.fragments.library

import app.callbacks2.Analytics
import android.content.DialogInterface
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.network.MethodType
import app.model.BrandKitItem

internal class DeletePaletteConfirmCallback(
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val endpoint: String,
    private val palette: BrandKitPalette,
    private val context: BrandKitContext
) : Function1<DialogInterface, Unit> {
    override fun invoke(dialog: DialogInterface) {
        // Set before the request. DeletePaletteResultCallback then either reloads the holder or
        // turns loading off.
        holder.setLoading(true)
        Analytics.logSimpleEvent("Remove library palette")
        // The request goes to the brand kit context's endpoint as its base URL.
        // DeletePaletteResultCallback handles the outcome.
        FirestarterK<Any>(placeholders.activity, "$endpoint/${palette.assetId}", baseUrl = context.endpoint, method = MethodType.DELETE, callback = DeletePaletteResultCallback(context, palette, holder, placeholders))
    }
}
