/*
 * Refreshes the holder's field rows once the brand-kit texts have been loaded. On success it gets
 * the user details and keeps those that match the search. It then fills the holder's field slots
 * in order. On null it hides progress and shows a load error only if the fragment is shown.
 */
package com.dorderio.app.fragments.library

import com.dorderio.app.model.BrandKitField
import app.model.BrandKitItem
import app.model.TextAsset

internal class FieldsUpdateCallback(
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.FieldsViewHolder,
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : (Map<String, TextAsset>?) -> Unit {
    override fun invoke(brandKitTexts: Map<String, TextAsset>?) {
        if (brandKitTexts != null) {
            holder.withUserDetails(true) { userDetails ->
                // Keep only details with a first value that matches the current search
                val userDetailsNotEmpty = userDetails.filter {
                    val first = it.value.firstOrNull()
                    first != null && first.isNotEmpty() &&
                        (placeholders.searchQuery.isEmpty() || placeholders.matchesCurrentQuery(first))
                }

                // Keys from the user details and from the brand-kit texts are combined into one
                // set.
                val keys = userDetailsNotEmpty.keys + brandKitTexts.keys
                // Child fields collapse to their parent, and distinct drops the repeats. The
                // resulting order follows the enum's declaration order.
                val fields = BrandKitField.values().filter { it.key in keys }.map { it.parent ?: it }.distinct()

                // Slot i gets the i-th field, or null when there are fewer fields than slots, so
                // leftover slots are cleared.
                holder.fieldViews.entries.forEachIndexed { i, entry ->
                    val currentField = fields.getOrNull(i)
                    entry.setValue(currentField)
                    holder.bindField(entry.key, entry.value)
                }

                // Progress is hidden only after every slot has been bound.
                holder.progressShown = false
            }
        } else {
            holder.progressShown = false
            if (placeholders.isShown) placeholders.showLoadError()
        }
    }
}
