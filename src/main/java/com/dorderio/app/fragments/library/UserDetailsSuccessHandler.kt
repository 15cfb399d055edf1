/*
 * Passes the loaded user details to the callback and then hides progress. A null map throws at the
 * !!, before progress is cleared.
 */
package com.dorderio.app.fragments.library

import app.model.BrandKitItem
import app.network.NetworkResult

internal class UserDetailsSuccessHandler(
    private val callback: (Map<String, List<String>>) -> Unit,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.FieldsViewHolder
) : (NetworkResult<*>, Map<String, List<String>>?) -> Unit {
    override fun invoke(it: NetworkResult<*>, userDetails: Map<String, List<String>>?) {
        callback(userDetails!!)
        holder.progressShown = false
    }
}
