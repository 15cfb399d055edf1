/*
 * Routes three kinds of click through one View.OnClickListener: a brand kit color tap, a terms
 * confirmation, and an email invite send. `type` picks the action, and each branch casts the five
 * captured values to the types it needs. For type 0, a null color launches the color picker for a
 * result. A non-editable fragment copies the color's hex instead, and otherwise a popup menu opens
 * whose item clicks go to PaletteMenuClickListener. Type 1 checks two shared BooleanRef flags
 * before running a callback, and every other type passes its values to sendEmailInvites.
 */
package app.listeners2

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.dorderio.app.activity.main.ColorPickerActivity
import com.dorderio.app.fragments.library.BrandKitContext
import com.dorderio.app.fragments.library.BrandKitElementsWithPlaceholders
import com.dorderio.app.fragments.library.PaletteMenuClickListener
import com.dorderio.app.model.BrandKitPalette
import com.dorderio.app.utilities.getPrefs
import com.dorderio.app.utilities.httpClient
import com.dorderio.app.utilities.sendEmailInvites
import com.dorderio.core.util.iToastRes
import com.dorderio.invitations.R
import app.display.putBoolean2
import com.dorderio.app.utilities.createIntent
import app.menu.IconPopupMenu
import app.model.BrandKitColor
import app.util.copyToClipboardWithLabelRes
import kotlin.jvm.internal.Ref

/**
 * All fields are Any? and take their meaning only from type, so a caller passing values in the
 * wrong slots causes a ClassCastException only when the view is clicked, not when the listener is
 * built.
 */
class ActionClickListener(
    val item: Any?,
    val fragment: Any?,
    val viewHolder: Any?,
    val palette: Any?,
    val position: Any?,
    val type: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        // type selects which of the captured click actions runs
        when(type){
            0->{
                // For type 0, item holds the tapped BrandKitColor or null, and position is a
                // nullable Int index.
                val item = item as BrandKitColor?
                val fragment = fragment as BrandKitElementsWithPlaceholders<*>
                val viewHolder = viewHolder as BrandKitElementsWithPlaceholders<*>.PalettesViewHolder
                val palette = palette as BrandKitPalette
                val position = position as Int?
                val activity = fragment.activity
                // Editing state is stored on the fragment and view holder before launching,
                // because the picker's result comes back later under request code 9103 and needs a
                // target.
                if (item == null) {
                    fragment.editingName = ""
                    viewHolder.editingPalette = palette
                    viewHolder.editingColor = item
                    fragment.startActivityForResult(activity?.let {
                        createIntent(it, ColorPickerActivity::class.java,
                            "argShowBrandKitAndAddToRecent" to false,
                            "item" to position,
                            "argDisableNoColorOption" to true,
                            "argBrandKitContext" to (if (fragment.brandKitContext.isCompany)
                                BrandKitContext.EDITOR_COMPANY_ASSETS else BrandKitContext.EDITOR_USER_ASSETS).ordinal
                        )
                    }, 9103)
                } else if (!fragment.editable) {
                    // In read-only mode a tap on an existing color copies its hex to the clipboard
                    // instead of opening a menu.
                    activity?.copyToClipboardWithLabelRes(item.colorHex, R.string.colors, R.string.color_copied_to_clipboard, R.string.error)
                } else {
                    // The if has no braces, so only the popup below is gated; when access is
                    // denied the tap does nothing.
                    if (fragment.checkBrandKitAccess(true))
                    activity?.let {
                        IconPopupMenu(it, v).apply {
                            setTitleResIds(R.id.edit to R.string.edit, R.id.delete to R.string.remove)
                            itemIds = intArrayOf(R.id.copy, R.id.delete)
                            inflate(R.menu.brand_kit_color)
                            // The copy entry is titled with the hex value itself, so the menu
                            // shows the color code.
                            menu.findItem(R.id.copy)?.title = item.colorHex

                            setOnMenuItemClickListener(PaletteMenuClickListener(fragment,
                                item,
                                viewHolder,
                                palette,
                                position
                            ))

                            show()
                        }
                    }

                }
            }
            1->{
                // For type 1 the slots are: item is the first acceptance flag, fragment is the
                // dialog, viewHolder is the font rights flag, palette is the callback and position
                // is the activity.
                val color1full = item as Ref.BooleanRef
                val dialog1 = fragment as AlertDialog
                val color3full = viewHolder as Ref.BooleanRef
                val action = palette as (() -> Unit)
                val act = position as Activity
                val client = httpClient
                // Without the first flag nothing proceeds and a toast asks the user to accept; the
                // second flag only adds a stored preference.
                if (color1full.element) {
                    dialog1.dismiss()

                    if (color3full.element)
                        getPrefs().putBoolean2("prefsKeyHasAllFuturePdfFontsRights", true)

                    action()
                } else
                    act.iToastRes(R.string.terms_must_be_accepted_to_proceed)

            }
            else->{
                // Any type other than 0 or 1 lands here, using the slots as dialog, progress view,
                // email field, activity and completion callback.
                val dialog = item as AlertDialog
                val progressMain = fragment as View
                val etEmails = viewHolder as EditText
                val emailTemplate = palette as Activity
                val action = position as (() -> Unit)
                val client = httpClient
                sendEmailInvites(progressMain, etEmails, emailTemplate, action, dialog)
            }
        }
    }
}
