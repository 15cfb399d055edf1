/*
 * Opens the activity's editor for one field, whatever the user's role. It records the field key
 * and reads the field's value, then passes an EditFieldAction that rebinds the field. This is the
 * same as the manager branch of FieldClickHandler.
 */
package com.dorderio.app.fragments.library

import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitField
import app.model.BrandKitItem

private class FieldEditHandler(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.FieldsViewHolder,
    private val field: BrandKitField, private val view: View
) : (Map<String, List<String>>) -> Unit {
    override fun invoke(userDetails: Map<String, List<String>>) {
        placeholders.lastFieldKey = field.key
        val group = view as ViewGroup
        val value = field.getValue(userDetails)
        // With no activity the key stays recorded, but no editor opens.
        val activity = placeholders.activity ?: return
        with(field) { activity.edit(value, EditFieldAction(holder, group, field)) }
    }
}
