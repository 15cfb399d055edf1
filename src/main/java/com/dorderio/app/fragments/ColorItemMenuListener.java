/*
 * Handles the popup menu for one color swatch in ColorsFragment, using the hex string and list
 * position captured when the menu was built. A click does one of three things: it posts an
 * add-to-brand-kit event, copies the hex to the clipboard, or removes the color from the stored
 * recent-colors list and from the fragment's items. Every branch returns true, so any item counts
 * as handled.
 */
package com.dorderio.app.fragments;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import app.callbacks2.IntegerListTypeToken;
import app.core.AppLogger;
import app.display.PreferencesKt;
import app.ui2.ColorsFragment;

import com.dorderio.app.model.BrandKitPalette;
import com.dorderio.app.model.Event;
import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.base.recycler.Recycler;
import com.dorderio.core.util.ToasterKt;
import com.dorderio.invitations.R;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ColorItemMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ColorsFragment fragment;
    public final String hex;
    public final int position;

    public ColorItemMenuListener(ColorsFragment colorsFragment, String hex, int position) {
        this.fragment = colorsFragment;
        this.hex = hex;
        this.position = position;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        ColorsFragment this$0 = this.fragment;
        String $hex = this.hex;
        int $position = this.position;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        Intrinsics.checkNotNullParameter($hex, "$hex");
        int itemId = menuItem.getItemId();
        if (itemId == R.id.add_to_brand_kit) {
            // Guests with library access get the account prompt. Everyone else goes on
            // to the unlock check.
            if (UsageKt.isNotLoggedIn() || !UsageKt.isGuestLibraryAccess()) {
                // Unlocked users post an event. Otherwise they get a toast followed by the upgrade
                // prompt.
                if (UsageKt.isLibraryUnlocked()) {
                    BrandKitPalette brandKitPalette = this$0.brandKitPalette;
                    // Throws if the fragment has no palette loaded, before any event is posted.
                    Intrinsics.checkNotNull(brandKitPalette);
                    // The palette is attached only when its id is positive, and a palette with id
                    // 0 or below is sent as null. The position goes in the event's int slot.
                    new Event("cmdAddColorToBrandKit", "", $position, null, brandKitPalette.getPaletteId() > 0L ? this$0.brandKitPalette : null, null, null, null, null, null, null).post(0L);
                } else {
                    ToasterKt.showFragmentToast(this$0, R.string.upgrade_now_to_unlock_brand_kit);
                    UtilsKt.showUpgradePrompt(this$0.getActivity(), "Add Brand Kit Colors", false, false);
                }
            } else {
                UtilsKt.showAccountRequiredPrompt(this$0, null, null);
            }
        } else if (itemId == R.id.copy) {
            FragmentActivity activity = this$0.getActivity();
            if (activity != null) {
                AppLogger.copyToClipboardWithLabelRes(activity, $hex, R.string.colors, R.string.color_copied_to_clipboard, R.string.error);
            }
        } else if (itemId == R.id.delete) {
            List<Integer> recentColors = UtilsKt.getRecentColors();
            // The position is boxed, so this calls List.remove(Object). It drops the first entry
            // equal to the position value, not the entry at that index, and removes nothing if no
            // entry matches.
            recentColors.remove(Integer.valueOf($position));
            // Writes the whole trimmed list back under the recent-colors key.
            PreferencesKt.putObject(UsageKt.getPrefs(), "userPrefsKeyRecentColors", recentColors, new IntegerListTypeToken());
            // Drops every fragment item equal to the position, so duplicates go too, unlike the
            // single removal above.
            this$0.removeAll(it -> it == $position);
        }
        return true;
    }
}
