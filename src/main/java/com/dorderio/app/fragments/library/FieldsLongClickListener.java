/*
 * On a long press of a brand kit field view, finds the field bound to that view in the holder's
 * fieldViews map and starts editing it. It first turns editing off with setEditable(false, ...);
 * that callback then requests user details, handing over a FieldEditHandler built from the owner,
 * holder, field and pressed view.
 */
package com.dorderio.app.fragments.library;

import android.view.View;

import com.dorderio.app.model.BrandKitField;

public final class FieldsLongClickListener implements View.OnLongClickListener {
    public final BrandKitElementsWithPlaceholders.FieldsViewHolder holder;
    public final BrandKitElementsWithPlaceholders owner;

    public FieldsLongClickListener(BrandKitElementsWithPlaceholders.FieldsViewHolder fieldsViewHolder, BrandKitElementsWithPlaceholders brandKitElementsWithPlaceholders) {
        this.holder = fieldsViewHolder;
        this.owner = brandKitElementsWithPlaceholders;
    }

    @Override
    public final boolean onLongClick(View view) {
        final BrandKitElementsWithPlaceholders.FieldsViewHolder holder = this.holder;
        final BrandKitElementsWithPlaceholders owner = this.owner;
        final BrandKitField field = (BrandKitField) holder.fieldViews.get(view);
        // A view with no mapped field is ignored, but the long press is still consumed.
        if (field == null)
            return true;
        holder.setEditable(false, () -> { holder.withUserDetails(false, new FieldEditHandler(owner, holder, field, view)); return kotlin.Unit.INSTANCE; });
        return true;
    }
}
