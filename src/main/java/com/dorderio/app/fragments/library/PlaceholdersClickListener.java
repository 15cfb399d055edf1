/*
 * Runs one of two click actions, chosen by type, over three untyped fields whose meaning depends
 * on type. For 0 they hold the owner, holder and placeholder key, and the click loads content like
 * the long-press listener but passes PlaceholderSelectedCallback. For any other type they hold an
 * EditText, a SubmitCallback and an AlertDialog, and the click submits the field's text through
 * submitEditText.
 */
package com.dorderio.app.fragments.library;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.dorderio.app.utilities.UsageKt;
import com.dorderio.app.utilities.UtilsKt;
import com.dorderio.core.util.AppCompatDialogsKt;

import app.callbacks.SubmitCallback;

/**
 * Loads placeholder content (type 0) or submits the text of an input dialog (any other type).
 */
public final class PlaceholdersClickListener implements View.OnClickListener {
    public final int type;
    public final Object owner;
    public final Object holder;
    public final Object payload;

    /**
     * The arguments land in owner, holder and payload in the order given, so callers must pass
     * them in the order the chosen type casts them; a mismatch throws ClassCastException on click.
     */
    public PlaceholdersClickListener(Object owner, Object v, Object alertDialog, int type) {
        this.type = type;
        this.owner = owner;
        this.holder = v;
        this.payload = alertDialog;
    }

    @Override
    public final void onClick(View it) {
        switch (type) {
            case 0: {
                BrandKitElementsWithPlaceholders owner = (BrandKitElementsWithPlaceholders) this.owner;
                BrandKitElementsWithPlaceholders.PlaceholdersViewHolder holder = (BrandKitElementsWithPlaceholders.PlaceholdersViewHolder) this.holder;
                String key = (String) this.payload;
                // When isNotLoggedIn() returns false, the account prompt replaces the load.
                if (!UsageKt.isNotLoggedIn()) {
                    UtilsKt.showAccountRequiredPrompt(owner, null, null);
                } else {
                    holder.setLoading(true, true);
                    owner.getBrandKitContext().loadContent(key, owner.getActivity(), new PlaceholderSelectedCallback(holder, owner, key, it));
                }
                return;
            }
            default: {
                EditText editText = (EditText) this.owner;
                SubmitCallback onSubmit = (SubmitCallback) this.holder;
                AlertDialog dialog = (AlertDialog) this.payload;
                // Each submitted text is forwarded unchanged to onSubmit; the lambda returns null
                // to fit the function type.
                AppCompatDialogsKt.submitEditText(editText, text -> { onSubmit.onSubmit(text); return null; }, dialog);
                return;
            }
        }
    }
}
