/*
 * Saves a palette's new name when its name field loses focus. It reads the trimmed text and sends
 * nothing while the field has focus, when the text equals the current name or when it is empty.
 * Otherwise it shows loading, makes the field unfocusable and sends a PATCH carrying a renamed
 * clone of the palette. PaletteNameUpdateCallback receives the palette, the new name, holder,
 * owner and field to finish the update.
 */
package com.dorderio.app.fragments.library;

import android.view.View;

import com.dorderio.app.model.BrandKitPalette;
import com.dorderio.app.network.FirestarterK;
import com.dorderio.app.network.MethodType;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.app.widget.EditTextWithOnBack;
import com.dorderio.core.util.HelpersKt;

import app.callbacks2.Analytics;
import app.model.BrandKitItem;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.RequestBody;

public final class PaletteNameFocusListener implements View.OnFocusChangeListener {
    public final BrandKitElementsWithPlaceholders.PalettesViewHolder holder;
    public final EditTextWithOnBack nameField;
    public final BrandKitPalette palette;
    public final String endpoint;
    public final BrandKitContext context;
    public final BrandKitElementsWithPlaceholders owner;

    public PaletteNameFocusListener(EditTextWithOnBack nameField, BrandKitPalette brandKitPalette, BrandKitElementsWithPlaceholders.PalettesViewHolder palettesViewHolder, BrandKitElementsWithPlaceholders brandKitElementsWithPlaceholders, String endpoint, BrandKitContext brandKitContext) {
        this.nameField = nameField;
        this.palette = brandKitPalette;
        this.holder = palettesViewHolder;
        this.owner = brandKitElementsWithPlaceholders;
        this.endpoint = endpoint;
        this.context = brandKitContext;
    }

    @Override
    public final void onFocusChange(View v, boolean hasFocus) {
        EditTextWithOnBack nameField = this.nameField;
        BrandKitPalette palette = this.palette;
        BrandKitElementsWithPlaceholders.PalettesViewHolder holder = this.holder;
        BrandKitElementsWithPlaceholders owner = this.owner;
        String endpoint = this.endpoint;
        BrandKitContext context = this.context;
        final String string = HelpersKt.getTrimmedText(nameField);
        // Example: with a palette named "Main", the text " Main " trims to "Main" and sends
        // nothing; blank text also sends nothing.
        if (hasFocus || Intrinsics.areEqual(string, palette.name) || !(string.length() > 0)) {
            return;
        }
        holder.setLoading(true, false);
        HelpersKt.setFocusableAndClearFocus(nameField, false);
        Analytics.logSimpleEvent("Update library palette");
        // Only the clone carries the new name into the JSON body; the palette object itself is
        // left unchanged here.
        BrandKitItem clone = palette.clone();
        clone.name = string;
        RequestBody requestBody = UtilsKt.jsonToRequestBody(clone.toJson());
        // The request URL is the endpoint joined to the palette's asset id with '/'.
        new FirestarterK<>(owner.getActivity(), endpoint + '/' + palette.assetId, requestBody, context.getEndpoint(), com.dorderio.app.utilities.UsageKt.isOfflineMode(), false, MethodType.PATCH, false, false, false, null, new PaletteNameUpdateCallback(palette, string, holder, owner, nameField));
    }
}
