/*
 * Handles clicks in a palette popup menu by treating the menu item id as an index into the
 * palette's colors and applying the color at that index to the given color item.
 */
package app.editor;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.dorderio.app.fragments.editor.PullOutColorPicker;
import com.dorderio.app.model.BrandKitPalette;

public final class PaletteMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final BrandKitPalette palette;
    public final PullOutColorPicker.AvailableColor item;

    public PaletteMenuClickListener(BrandKitPalette palette, PullOutColorPicker.AvailableColor item) {
        this.palette = palette;
        this.item = item;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        BrandKitPalette palette = this.palette;
        PullOutColorPicker.AvailableColor item = this.item;
        int defaultIndex = PullOutColorPicker.defaultIndex;
        int itemId = menuItem.getItemId();
        boolean handled;
        // A negative id is reported as not handled and applies nothing. Any other id selects
        // palette.colors at that index.
        if (itemId < 0) {
            handled = false;
        } else {
            PullOutColorPicker.applyColor(item, palette.colors.get(itemId).color);
            handled = true;
        }
        return handled;
    }
}
