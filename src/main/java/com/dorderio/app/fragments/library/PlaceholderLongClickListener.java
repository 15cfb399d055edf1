/*
 * On a long press of a placeholder, either shows the account-required prompt or loads the
 * placeholder's content through the owner's brand kit context. When UsageKt.isNotLoggedIn()
 * returns false the prompt appears; when it returns true the load runs, and
 * PlaceholderFallbackCallback handles the result with the holder, key and pressed view. The long
 * press is always consumed.
 */
package com.dorderio.app.fragments.library;

import android.view.View;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;

public final class PlaceholderLongClickListener implements View.OnLongClickListener {
    public final BrandKitElementsWithPlaceholders owner;
    public final BrandKitElementsWithPlaceholders.PlaceholdersViewHolder holder;
    public final String key;

    public PlaceholderLongClickListener(BrandKitElementsWithPlaceholders owner, BrandKitElementsWithPlaceholders.PlaceholdersViewHolder holder, String key) {
        this.owner = owner;
        this.holder = holder;
        this.key = key;
    }

    @Override
    public final boolean onLongClick(View view) {
        BrandKitElementsWithPlaceholders owner = this.owner;
        BrandKitElementsWithPlaceholders.PlaceholdersViewHolder holder = this.holder;
        String key = this.key;
        if (!UsageKt.isNotLoggedIn()) {
            UtilsKt.showAccountRequiredPrompt(owner, null, null);
        } else {
            // Loading is switched on before the request so the holder shows progress until the
            // callback runs.
            holder.setLoading(true, true);
            owner.getBrandKitContext().loadContent(key, owner.getActivity(), new PlaceholderFallbackCallback(holder, owner, key, view));
        }
        return true;
    }
}
