/*
 * Handles a failed user-details request by hiding progress. When showErrorOnlyIfVisible is set,
 * the error appears only while the fragment is shown. The flag's inverse is passed on to
 * showLoadError.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import app.network.NetworkResult

internal class UserDetailsFailureHandler(
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.FieldsViewHolder,
    private val showErrorOnlyIfVisible: Boolean,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : (NetworkResult<*>) -> Unit {
    override fun invoke(it: NetworkResult<*>) {
        holder.progressShown = false
        if (!showErrorOnlyIfVisible || placeholders.isShown) placeholders.showLoadError(!showErrorOnlyIfVisible)
    }
}
