/*
 * Handles the popup menu for one color in a brand kit palette: copy, delete or edit. Delete shows
 * the holder's loading state and sends a DELETE for the color's asset id under the holder's
 * palette endpoint, and RemovePaletteCallback handles the reply. Edit records the palette and
 * color being edited on the holder, clears the owner's editingName and opens ColorPickerActivity
 * for a result under REQUEST_PALETTE_COLOR. Every choice returns true.
 */
package com.dorderio.app.fragments.library;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.dorderio.app.activity.main.ColorPickerActivity;
import com.dorderio.app.model.BrandKitPalette;
import com.dorderio.app.network.FirestarterK;
import com.dorderio.app.network.MethodType;
import com.dorderio.invitations.R;

import app.callbacks2.Analytics;
import app.core.AppLogger;
import org.jetbrains.anko.internals.AnkoInternals;
import app.model.BrandKitColor;

import kotlin.Pair;

public final class PaletteMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final BrandKitElementsWithPlaceholders owner;
    public final BrandKitColor item;
    public final BrandKitElementsWithPlaceholders.PalettesViewHolder holder;
    public final BrandKitPalette palette;
    /**
     * Passed unchanged to the color picker as its "item" extra.
     */
    public final Integer itemArg;

    public PaletteMenuClickListener(BrandKitElementsWithPlaceholders owner, BrandKitColor colorItem, BrandKitElementsWithPlaceholders.PalettesViewHolder palettesViewHolder, BrandKitPalette brandKitPalette, Integer item) {
        this.owner = owner;
        this.item = colorItem;
        this.holder = palettesViewHolder;
        this.palette = brandKitPalette;
        this.itemArg = item;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        BrandKitElementsWithPlaceholders owner = this.owner;
        BrandKitColor item = this.item;
        final BrandKitElementsWithPlaceholders.PalettesViewHolder holder = this.holder;
        BrandKitPalette palette = this.palette;
        Integer itemArg = this.itemArg;
        final int itemId = menuItem.getItemId();
        if (itemId == R.id.copy) {
            final FragmentActivity pa = owner.getActivity();
            // The hex value is copied only while the fragment is attached to an activity.
            if (pa != null)
                AppLogger.copyToClipboardWithLabelRes(pa, item.colorHex, R.string.colors, R.string.color_copied_to_clipboard, R.string.error);
        } else if (itemId == R.id.delete) {
            holder.setLoading(true, false);
            Analytics.logSimpleEvent("Remove library " + item.type);
            // The request goes to "<palette endpoint>/<assetId>" with the context's endpoint and
            // the offline-mode flag; loading stays on until the callback answers.
            new FirestarterK<>(holder.getOwner().getActivity(), holder.getPaletteEndpoint() + "/" + item.assetId, null, holder.getOwner().getBrandKitContext().getEndpoint(), com.dorderio.app.utilities.UsageKt.isOfflineMode(), false, MethodType.DELETE, false, false, false, null, new RemovePaletteCallback(palette, item, holder.getOwner(), holder));
        } else if (itemId == R.id.edit) {
            // This editing state is set before the picker opens, so it is in place when the
            // picker's result comes back.
            owner.editingName = "";
            holder.editingPalette = palette;
            holder.editingColor = item;
            final FragmentActivity a1 = owner.getActivity();
            // The picker opens in the editor context on the owner's side, hides the no-color
            // option and does not add to recent colors; with no activity the intent passed is
            // null.
            owner.startActivityForResult(a1 != null ? AnkoInternals.createIntent(a1, ColorPickerActivity.class, new Pair[]{new Pair<>("argShowBrandKitAndAddToRecent", Boolean.FALSE),
                    new Pair<>("item", itemArg),
                    new Pair<>("argDisableNoColorOption", Boolean.TRUE),
                    new Pair<>("argBrandKitContext",

                            (owner.getBrandKitContext().isCompany() ? BrandKitContext.EDITOR_COMPANY_ASSETS : BrandKitContext.EDITOR_USER_ASSETS).ordinal())
            }) : null, BrandKitElementsWithPlaceholders.REQUEST_PALETTE_COLOR);
        }
        return true;
    }
}
