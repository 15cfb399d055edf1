/*
 * Validates a new palette name. A non-empty name becomes a BrandKitPalette that is posted as JSON
 * to the company or user palette endpoint, and SeeAllPaletteCreatedCallback handles the reply. The
 * return value is an error string resource: null when the name is accepted, must_not_be_empty when
 * the query is empty.
 */
package com.dorderio.app.fragments.library

import app.callbacks2.Analytics
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.model.brandKitPalettes
import com.dorderio.app.network.FirestarterK
import com.dorderio.app.utilities.jsonToRequestBody
import com.dorderio.invitations.R
import app.model.BrandKitItem

internal class SeeAllNameCallback(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.PalettesViewHolder
) : (String) -> Int? {
    override fun invoke(query: String): Int? {
        return if (query.isNotEmpty()) {
            BrandKitPalette().apply {
                // A new palette goes above the newest, first one: a first order of 4 gives 5, and an empty
                // list gives 1. With no list loaded, ordered is set instead.
                placeholders.brandKitContext.brandKitPalettes?.let { order = (it.firstOrNull()?.order ?: 0) + 1 } ?: run { ordered = true }
                name = query

                // Loading starts before the request. SeeAllPaletteCreatedCallback later reloads
                // the holder or ends loading.
                holder.setLoading(true)
                Analytics.logSimpleEvent("Add library palette")

                FirestarterK<Any>(
                    placeholders.activity,
                    BrandKitAssetType.PALETTE.buildEndpoint(placeholders.brandKitContext.isCompany),
                    toJson().jsonToRequestBody(),
                    placeholders.brandKitContext.endpoint,
                    callback = SeeAllPaletteCreatedCallback(placeholders, holder)
                )
            }

            // Returned at once, before the server replies, so the name counts as accepted even if
            // creation fails later.
            null
        } else
            R.string.must_not_be_empty
    }
}
