/*
 * Leaves palette edit mode. It hides the soft keyboard for the name field when the activity is
 * present. It then passes the shared editMode ref, the name field, the label, the more button and
 * the container to setEditMode with false.
 */
package com.dorderio.app.fragments.library

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.widget.EditTextWithOnBack
import kotlin.jvm.internal.Ref
import app.model.BrandKitItem
import app.display.hideKeyboard

internal class PaletteEditSetupCallback(
    private val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>,
    private val etName: EditTextWithOnBack,
    private val editMode: Ref.BooleanRef,
    private val tvName: TextView,
    private val bMore: ImageView,
    private val container: ViewGroup
) : Function0<Unit> {
    override fun invoke() {
        placeholders.activity?.hideKeyboard(etName)
        BrandKitElementsWithPlaceholders.setEditMode(editMode, etName, tvName, bMore, container, placeholders, false)
    }
}
