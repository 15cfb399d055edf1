/*
 * Handles a tap next to a palette row. While name editing is active, the tap ends edit mode.
 * Otherwise it opens an icon popup menu anchored to the row's itemView and aligned to its end. The
 * shared editMode BooleanRef and the name, button and container views are handed both to
 * setEditMode and to the menu's listener, so both paths act on the same flag and views.
 */
package app.listeners2

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.BrandKitElementsWithPlaceholders
import com.dorderio.app.fragments.library.BillingAndPaletteMenuListener
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.widget.EditTextWithOnBack
import com.dorderio.invitations.R
import app.menu.IconPopupMenu
import kotlin.jvm.internal.Ref

class PaletteMenuClickListener(val editMode: Ref.BooleanRef,
                               val fragment: BrandKitElementsWithPlaceholders<*>,
                               val viewHolder: BrandKitElementsWithPlaceholders<*>.PalettesViewHolder,
                               val palette: BrandKitPalette,
                               val etName: EditTextWithOnBack,
                               val tvName: TextView,
                               val bMore: ImageView,
                               val container: ViewGroup,
                               val endpoint: String,
                               val brandKitContext: BrandKitContext
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (editMode.element) {
            // leave name editing mode
            BrandKitElementsWithPlaceholders.setEditMode(editMode, etName, tvName, bMore, container, fragment, false)
        } else {
            fragment.activity?.let {
                IconPopupMenu(it, viewHolder.itemView, Gravity.END).apply {
                    val name = palette.name
                    // A null or empty palette name gives the add_name label, and any other name
                    // gives edit_name.
                    setTitleResIds(
                        R.id.edit_name to if (name != null && name.length > 0) R.string.edit_name else R.string.add_name,
                        R.id.delete to R.string.remove
                    )
                    inflate(R.menu.brand_kit_element)
                    // These three entries are dropped from the inflated brand_kit_element menu
                    // before it is shown.
                    menu.removeItem(R.id.view)
                    menu.removeItem(R.id.download)
                    menu.removeItem(R.id.remove_background)

                    // The generic type argument is erased at runtime, so this cast cannot fail
                    // here; an element type mismatch would only surface later where items are read
                    // as BrandKitItem.
                    @Suppress("UNCHECKED_CAST")
                    setOnMenuItemClickListener(BillingAndPaletteMenuListener(fragment as BrandKitElementsWithPlaceholders<app.model.BrandKitItem>,
                        editMode,
                        etName,
                        tvName,
                        bMore,
                        container,
                        viewHolder as BrandKitElementsWithPlaceholders<app.model.BrandKitItem>.PalettesViewHolder,
                        endpoint,
                        palette,
                        brandKitContext
                    ))

                    show()
                }
            }
        }
    }
}
