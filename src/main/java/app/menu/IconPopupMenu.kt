/*
 * Extends the AppCompat popup menu so that item icons are shown and tinted, and item titles can be
 * replaced from string resources. Both constructors take the icon colour from the theme of the
 * given context and force icons on through reflection. Set itemIds and titleResIds before inflate,
 * which tints either the listed items or all icons and then applies the mapped titles.
 */
package app.menu

import android.annotation.SuppressLint
import android.content.Context
import android.util.SparseIntArray
import android.view.View
import androidx.annotation.MenuRes
import androidx.appcompat.view.menu.MenuPopupHelper
import androidx.appcompat.widget.PopupMenu
import app.core.logThrowable
import app.core.tintMenuIcons
import app.core.tintMenuItem
import app.display.getColorResource
import app.display.getString
import com.dorderio.invitations.R

class IconPopupMenu : PopupMenu {
    var titleResIds: SparseIntArray? = null
    var itemIds: IntArray? = null
    /**
     * Resolved without a context at first; each constructor then overwrites it from its own
     * context.
     */
    var iconColor = getColorResource(null, R.attr.iconActive)

    constructor(context: Context?, anchor: View) : super(context!!, anchor) {
        iconColor = getColorResource(context, R.attr.iconActive)
        forceShowIcon()
    }

    constructor(context: Context?, anchor: View, gravity: Int) : super(context!!, anchor, gravity) {
        iconColor = getColorResource(context, R.attr.iconActive)
        forceShowIcon()
    }

    /** Makes the popup show item icons; returns the error if that failed, else null. */
    @SuppressLint("RestrictedApi")
    fun forceShowIcon(): Throwable? = try {
        // Reads the private mPopup field of PopupMenu by reflection, so a missing field or a wrong
        // type ends in the catch branch.
        val mPopup = PopupMenu::class.java
            .getDeclaredField("mPopup")
        mPopup.isAccessible = true
        (mPopup[this] as MenuPopupHelper).setForceShowIcon(true)
        null
    } catch (t: Throwable) {
        logThrowable(6, t)
        t
    }

    /**
     * @param idsWithTitleResIds Pairs of a menu item ID and the string resource ID to use as that
     * item's title.
     */
    fun setTitleResIds(vararg idsWithTitleResIds: Pair<Int, Int>) = apply {
        this.titleResIds = SparseIntArray(idsWithTitleResIds.size).also {
            for ((idRes, titleRes) in idsWithTitleResIds)
                it.put(idRes, titleRes)
        }
    }

    override fun inflate(@MenuRes menuRes: Int) {
        super.inflate(menuRes)
        val itemIds = itemIds

        // With itemIds set, only those items are tinted, and IDs not found in the menu are
        // dropped.
        if (itemIds != null)
            itemIds.asList()
                .mapNotNull { menu.findItem(it) }
                .forEach { tintMenuItem(it, iconColor) }
        else
            tintMenuIcons(menu, iconColor)

        titleResIds?.run {
            val numItems = menu.size()

            if (numItems > 0)
                for (i in 0 until numItems) {
                    val menuItem = menu.getItem(i)
                    val titleResId = this[menuItem.itemId]

                    // SparseIntArray returns 0 for an unmapped ID, so such items keep their
                    // inflated title.
                    if (titleResId != 0)
                        menuItem.title = titleResId.getString()
                }
        }
    }
}
