/*
 * Applies the page image modification through a weak fragment reference, so a pending image
 * request does not keep the fragment alive.
 */
package com.dorderio.app.fragments.editor

import com.dorderio.core.base.recycler.Recycler
import com.squareup.picasso.RequestCreator
import app.core.isActive
import app.model.Page
import java.lang.ref.WeakReference

class PageOrderPageSelectRef(
    private val fragmentRef: WeakReference<PageOrder>,
    private val modification: (Recycler<Page>, RequestCreator) -> Unit
) : (RequestCreator, Boolean) -> Unit {

    override fun invoke(creator: RequestCreator, loaded: Boolean) {
        val order = fragmentRef.get()

        // A collected or inactive fragment skips the modification.
        if (order != null && order.isActive)
            modification(order, creator)
    }
}
