/*
 * Handles either the popup menu of a single brand-kit color or window insets for a drawer,
 * depending on which interface is called. The two fields change meaning with the role: the menu
 * expects (BrandKitColors, BrandKitColor), while the insets listener expects (Int?,
 * DrawerActivity). The insets path passes the insets to the drawer, toggles a padding menu item,
 * pads the drawer header and forwards all four insets to the activity.
 */
package com.dorderio.app.fragments.library

import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.dorderio.core.activity.DrawerActivity
import com.dorderio.core.base.Config
import com.dorderio.core.util.showEditTextDialog
import com.dorderio.invitations.R
import com.dorderio.core.util.setPaddingTop
import app.util.copyToClipboardWithLabelRes
import app.core.log
import app.core.stackTrace
import app.model.BrandKitColor
import org.json.JSONObject
import app.display.ResourceHelper

class DrawerInsetsAndMenuListener(val first: Any, val second: Any) : PopupMenu.OnMenuItemClickListener, OnApplyWindowInsetsListener {
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        val this_ = first as BrandKitColors
        val item = second as BrandKitColor
        when (menuItem.itemId) {
            // Copies the hex string, with string resources for the label, success and error
            // messages.
            R.id.copy -> this_.activity?.copyToClipboardWithLabelRes(item.colorHex, R.string.colors, R.string.color_copied_to_clipboard, R.string.error)
            // delete is resolved inside the BrandKitColors scope, which is why the call goes
            // through with.
            R.id.delete -> with(this_) { item.delete() }
            R.id.edit -> {
                // The color is recorded as the one being edited and the current palette is cleared
                // before the picker opens with the color's RGB value.
                this_.editingColor = item
                this_.currentPalette = null
                this_.startColorPicker(item.colorRgb)
            }
            // Opens a dialog prefilled with the current name and words capitalized;
            // ColorNameEditAction receives the result.
            R.id.edit_name -> this_.activity?.showEditTextDialog(item.colorHex, ResourceHelper.getString(R.string.name), null, item.name, InputType.TYPE_TEXT_FLAG_CAP_WORDS, null, ColorNameEditAction(this_, item))
        }

        return true
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val paddingTop = first as Int?
        val this_ = second as DrawerActivity

        v as DrawerLayout

        // The second argument is true only when there is a positive top inset.
        v.setChildInsets(insets.toWindowInsets(), insets.systemWindowInsetTop > 0)

        // A NoSuchFieldError while reaching the drawer menu is logged at level 3 and skipped; any
        // other Throwable is rethrown.
        try {
            this_.navigationDrawer.menu.findItem(R.id.padding)?.isVisible = insets.systemWindowInsetBottom > 0
        } catch (t: Throwable) {
            if (t is NoSuchFieldError) {
                log(3, stackTrace(t))
            } else {
                throw t
            }
        }

        // Runs only when a base padding was supplied: the header's first child gets top padding of
        // inset plus base, for example 24 + 16 = 40.
        paddingTop?.let { top ->
            (this_.headerView.findViewById<View>(R.id.vgDrawerHeaderBackground) as? ViewGroup)?.getChildAt(0)?.let { setPaddingTop(it, insets.systemWindowInsetTop + top) }
        }

        this_.applyInsets(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)

        Config

        // The insets are returned unchanged, not consumed.
        return insets
    }
}
