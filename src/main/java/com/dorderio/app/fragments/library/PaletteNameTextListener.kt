/*
 * Listens for the IME back key on a palette name field and makes the row leave name-editing mode
 * by calling setEditMode with false.
 */
package com.dorderio.app.fragments.library

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.fragments.library.BrandKitElementsWithPlaceholders.PalettesViewHolder
import com.dorderio.app.widget.EditTextWithOnBack
import kotlin.jvm.internal.Ref
import app.model.BrandKitItem

class PaletteNameTextListener(
    val editMode: Ref.BooleanRef,
    val etName: EditTextWithOnBack,
    val tvName: TextView,
    val bMore: ImageView,
    val thisSetup: ViewGroup,
    val placeholders: BrandKitElementsWithPlaceholders<BrandKitItem>
) : EditTextWithOnBack.OnEditTextImeBackListener {

    /**
     * The typed text is ignored; the views are restored from the stored references whatever was
     * entered.
     */
    override fun onImeBack(target: EditTextWithOnBack, text: String) {
        BrandKitElementsWithPlaceholders.setEditMode(editMode, etName, tvName, bMore, thisSetup, placeholders, false)
    }

}
