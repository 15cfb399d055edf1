/*
 * A no-argument callback that rebinds one field into its view group through the holder; the field
 * handlers pass it to activity.edit.
 */
package com.dorderio.app.fragments.library

import android.view.ViewGroup
import com.dorderio.app.model.BrandKitField
import app.model.BrandKitItem

internal class EditFieldAction(
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.FieldsViewHolder,
    private val group: ViewGroup, private val field: BrandKitField
) : () -> Unit {
    override fun invoke() {
        holder.bindField(group, field)
    }
}
