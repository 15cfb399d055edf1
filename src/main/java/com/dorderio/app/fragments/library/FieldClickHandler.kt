/*
 * Handles a tap on a user-detail field once the details are loaded. It records the field key, then
 * takes the first matching branch of the when. Non-managers with a value post it at once, either
 * as a text change or as a new text element. Managers open the activity's editor. Other users with
 * an empty value choose among the child fields' values. If no branch matches, nothing beyond the
 * key is changed.
 */
package com.dorderio.app.fragments.library

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.dorderio.app.model.BrandKitField
import com.dorderio.app.model.Event
import com.dorderio.app.model.TextSettings
import com.dorderio.app.utilities.colorToBgr
import com.dorderio.core.util.createAlertCompatSelectorForFragment
import com.dorderio.core.util.execute
import app.model.BrandKitItem
import app.model.FontFamily
import app.model.FontVariant
import app.model.TextAsset

internal class FieldClickHandler(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val holder: BrandKitElementsWithPlaceholders<BrandKitItem>.FieldsViewHolder,
    private val field: BrandKitField, private val view: View
) : (Map<String, List<String>>) -> Unit {
    override fun invoke(details: Map<String, List<String>>) {
        // This is recorded before any branch, so it is kept even when no branch runs or the
        // activity is missing.
        placeholders.lastFieldKey = field.key
        val value = field.getValue(details)

        when {
            !value.isNullOrEmpty() && !placeholders.brandKitContext.isManager -> {
                // While text is being edited, the value replaces the current text instead of
                // adding a new element.
                if (placeholders.editingText)
                    Event("cmdTextChanged", value, flag = true).post(0)
                else
                    Event("cmdBrandKitElementSelected",
                        string = field.key,
                        extra = placeholders.brandKitContext,
                        data = TextAsset(BrandKitAssetType.TEXT.toString()).apply {
                            defaultContent = value
                            // The default style for a new text element is Nunito Regular at size
                            // 22, and the colour is set to black through colorToBgr.
                            settings = TextSettings(FontVariant(FontFamily("Nunito"), "Regular", false, true), 22f)
                            setColor(colorToBgr(Color.BLACK))
                        }
                    ).post(0)
            }

            // Managers reach this branch whether or not the value is empty.
            placeholders.brandKitContext.isManager -> {
                val group = view as ViewGroup
                // Without an activity the handler returns and no editor opens.
                val activity = placeholders.activity ?: return
                with(field) { activity.edit(value, EditFieldAction(holder, group, field)) }
            }

            // This branch is reached only by a non-manager whose field value is null or empty.
            field.childFields.isNotEmpty() -> {
                // Offer the values of the child fields, led by the field's own value, to choose from
                holder.withUserDetails { userDetails ->
                    val options = field.childFields.mapNotNull { child ->
                        child.getValue(userDetails)?.takeIf { it.isNotEmpty() }
                    }.toMutableList().also {
                        // The field's own value goes first and, unlike the child values, is not
                        // checked for emptiness. For example, children "A", "" and null with own
                        // value "X" give ["X", "A"].
                        field.getValue(userDetails)?.let { ownValue ->
                            it.add(0, ownValue)
                        }
                    }

                    // The selector index points into options in the same order, so options[index]
                    // is the chosen entry.
                    createAlertCompatSelectorForFragment(placeholders, field.title, options) { index ->
                        if (placeholders.editingText)
                            Event("cmdTextChanged", options[index], flag = true).post(0)
                        else {
                            // This builds the same text asset as the first branch, but from the
                            // chosen option.
                            val content = options[index]
                            Event("cmdBrandKitElementSelected",
                                string = field.key,
                                extra = placeholders.brandKitContext,
                                data = TextAsset(BrandKitAssetType.TEXT.toString()).apply {
                                    defaultContent = content
                                    settings = TextSettings(FontVariant(FontFamily("Nunito"), "Regular", false, true), 22f)
                                    setColor(colorToBgr(Color.BLACK))
                                }
                            ).post(0)
                        }
                    }.execute()
                }
            }
        }
    }
}
